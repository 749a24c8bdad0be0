// Stand-in for the mobile ads SDK's load error: a() code, b() message, c() domain.
package m3;

public class m_2 {
    private final int code;
    private final String message;
    private final String domain;

    public m_2(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int a() { return code; }

    public String b() { return message; }

    public String c() { return domain; }
}
