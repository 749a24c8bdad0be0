// Stand-in for the mobile ads SDK's reward item.
package c4;

public interface a_2 {}
