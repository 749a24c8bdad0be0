/*
 * Gson-mapped shapes of the app's remote JSON: per-version ad, update and promo settings, and
 * server lists grouped into categories. Most classes map keys through SerializedName, while
 * PersonaAd's keys must match its property names. Keep stops shrinking from removing or renaming
 * these classes, which reflection-based parsing relies on. Category and ParsedCategory also act as
 * parent rows of an expandable list, with their configs as child rows. Most properties are
 * nullable, so readers must handle absent keys.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.api

import androidx.annotation.Keep
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem
import com.google.gson.annotations.SerializedName

@Keep
class Data {

    @Keep
    data class Button(
        @SerializedName("text")
        val text: String?,
        @SerializedName("url")
        val url: String?
    )

    /**
     * Every field is nullable, so a missing "switch" or "isForce" key leaves null rather than
     * false, and callers must pick a default.
     */
    @Keep
    data class Update(
        @SerializedName("switch")
        val switch: Boolean?,
        @SerializedName("isForce")
        val isForce: Boolean?,
        @SerializedName("lastVersion")
        val lastVersion: Int?,
        @SerializedName("googlePlay")
        val googlePlay: String?,
        @SerializedName("telegram")
        val telegram: String?,
        @SerializedName("direct")
        val direct: String?,
    )

    @Keep
    data class AdPlace(
        @SerializedName("switch")
        val switch: Boolean?,
        @SerializedName("useGood")
        val useGood: Boolean?
    )

    /**
     * Because this is a data class, the generated equals and hashCode compare the places array by
     * reference, not by its contents.
     */
    @Keep
    data class AdUnit(
        @SerializedName("goodAdId")
        val goodAdId: String?,
        @SerializedName("normalAdId")
        val normalAdId: String?,
        @SerializedName("places")
        val places: Array<AdPlace>?,
        @SerializedName("switch")
        val switch: Boolean?,
        @SerializedName("adId")
        val adId: String?
    )

    /**
     * With no SerializedName here, Gson expects keys named exactly like the properties, such as
     * "titleFa"; renaming a property changes the expected key.
     */
    @Keep
    data class PersonaAd(
        val title: String?,
        val titleFa: String?,
        val desc: String?,
        val descFa: String?,
        val switch: Boolean?,
        val button: String?,
        val buttonFa: String?,
        val url: String?,
        val image: String?,
        val lastVersion: Int?,
    )

    /**
     * switch is the one non-nullable property here and compiles to a primitive boolean, so if Gson
     * builds the object without calling the constructor, a missing key leaves it false.
     */
    @Keep
    data class VersionConfig(
        @SerializedName("appId")
        val appId: String?,
        @SerializedName("banner")
        val banner: AdUnit?,
        @SerializedName("inter")
        val inter: AdUnit?,
        @SerializedName("native")
        val native: AdUnit?,
        @SerializedName("rewarded")
        val rewarded: AdUnit?,
        @SerializedName("update")
        val update: Update?,
        @SerializedName("personalAd")
        val personalAd: PersonaAd?,
        @SerializedName("shareText")
        val shareText: String?,
        @SerializedName("switch")
        val switch: Boolean,
        @SerializedName("serverFile")
        val serverFile: String?,
    )

    @Keep
    data class SelectedServer(
        @SerializedName("img") val img: String?,
        @SerializedName("strConfig") val strConfig: String?
    )

//serverConfig
    @Keep
    data class Category(
        @SerializedName("visible")
        val visible: Boolean?,
        @SerializedName("name")
        val name: String?,
        @SerializedName("img")
        val img: String?,
        @SerializedName("configs")
        val configs: List<String>?
    ) : ParentListItem {
        // Returning false makes each category start collapsed.
        override fun isInitiallyExpanded(): Boolean {
            return false
        }

        // Each config string becomes one child row; configs!! throws NullPointerException when the
        // "configs" key was absent or null.
        override fun getChildItemList(): List<String> {
            return configs!!
        }
    }

    /**
     * decrypted, ping, ip, label, username and password are var so they can be filled in after
     * the object is built. username and password default to null when their keys are absent.
     */
    @Keep
    data class StrConfig(
        @SerializedName("raw")
        val raw: String?,
        @SerializedName("decrypted")
        var decrypted: String?,
        @SerializedName("ping")
        var ping: Int?,
        @SerializedName("ip")
        var ip: String?,
        @SerializedName("img")
        val img: String?,
        @SerializedName("name")
        val name: String?,
        @SerializedName("label")
        var label: String?,
        @SerializedName("username")
        var username: String? = null,
        @SerializedName("password")
        var password: String? = null,
    )

    /**
     * Mirrors Category key for key, but its configs hold StrConfig objects instead of raw strings,
     * and every field is var so it can be replaced after parsing.
     */
    @Keep
    data class ParsedCategory(
        @SerializedName("visible")
        var visible: Boolean?,
        @SerializedName("name")
        var name: String?,
        @SerializedName("img")
        var img: String?,
        @SerializedName("configs")
        var configs: List<StrConfig>?
    ) : ParentListItem {
        override fun isInitiallyExpanded(): Boolean {
            return false
        }

        override fun getChildItemList(): List<StrConfig> {
            // As in Category, configs!! throws when configs is null, so configs must be set before
            // the expandable list reads children.
            return configs!!
        }
    }

    /**
     * Reads the same keys as ServerConfig, including "p" into p1, but keeps categories as a
     * mutable list of ParsedCategory so entries can be changed in place.
     */
    @Keep
    data class ParsedServerConfig(
        @SerializedName("default")
        var default: String?,
        @SerializedName("p")
        var p1: String?,
        @SerializedName("o")
        var o: Int?,
        @SerializedName("s")
        var s: Int?,
        @SerializedName("type")
        var type: Int?,
        @SerializedName("retry")
        var retry: Int?,
        @SerializedName("defaults")
        var defaults: Map<String, String>?,
        @SerializedName("categories")
        var categories: MutableList<ParsedCategory>?,
    )

    @Keep
    data class ServerConfig(
        @SerializedName("default")
        val default: String?,
        @SerializedName("p")
        var p1: String?,
        @SerializedName("o")
        var o: Int?,
        @SerializedName("s")
        var s: Int?,
        @SerializedName("type")
        var type: Int?,
        @SerializedName("retry")
        var retry: Int?,
        @SerializedName("defaults")
        var defaults: Map<String, String>?,
        @SerializedName("categories")
        val categories: Array<Category>?,
    )

    /**
     * For {"dcAfter": 3} the dcAfter getter returns 3, and for a body without that key _dcAfter
     * stays null and the getter returns 1; the version arrays compare by reference in equals.
     */
    @Keep
    data class Ad(
        @SerializedName("serverFile")
        val serverFile: String?,
        @SerializedName("adSwitch")
        val adSwitch: Boolean?,
        @SerializedName("playVersions")
        val playVersions: Array<Int>?,
        @SerializedName("blackVersions")
        val blackVersions: Array<Int>?,
        @SerializedName("commonVersions")
        val commonVersions: Array<Int>?,
        @SerializedName("playConfig")
        val playConfig: VersionConfig?,
        @SerializedName("commonConfig")
        val commonConfig: VersionConfig?,
        @SerializedName("blackConfig")
        val blackConfig: VersionConfig?,

        @SerializedName("dcAfter")
        var _dcAfter: Int?,
    ) {
        // Falls back to 1 when dcAfter is absent
        val dcAfter: Int
            get() = _dcAfter ?: 1
    }

}
