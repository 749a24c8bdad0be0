package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.api

import androidx.annotation.Keep
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem as a_2
import com.google.gson.annotations.SerializedName as c_2

@Keep
class Data {

    @Keep
    data class Button(
        @c_2("text")
        val text: String?,
        @c_2("url")
        val url: String?
    )

    @Keep
    data class Update(
        @c_2("switch")
        val switch: Boolean?,
        @c_2("isForce")
        val isForce: Boolean?,
        @c_2("lastVersion")
        val lastVersion: Int?,
        @c_2("googlePlay")
        val googlePlay: String?,
        @c_2("telegram")
        val telegram: String?,
        @c_2("direct")
        val direct: String?,
    )

    @Keep
    data class AdPlace(
        @c_2("switch")
        val switch: Boolean?,
        @c_2("useGood")
        val useGood: Boolean?
    )

    /**
     * Array fields make the generated equals and hashCode compare the arrays by identity, not by
     * content, so two AdUnits with equal places are not equal unless they share the same array.
     */
    @Keep
    data class AdUnit(
        @c_2("goodAdId")
        val goodAdId: String?,
        @c_2("normalAdId")
        val normalAdId: String?,
        @c_2("places")
        val places: Array<AdPlace>?,
        @c_2("switch")
        val switch: Boolean?,
        @c_2("adId")
        val adId: String?
    )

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

    @Keep
    data class VersionConfig(
        @c_2("appId")
        val appId: String?,
        @c_2("banner")
        val banner: AdUnit?,
        @c_2("inter")
        val inter: AdUnit?,
        @c_2("native")
        val native: AdUnit?,
        @c_2("rewarded")
        val rewarded: AdUnit?,
        @c_2("update")
        val update: Update?,
        @c_2("personalAd")
        val personalAd: PersonaAd?,
        @c_2("shareText")
        val shareText: String?,
        @c_2("switch")
        val switch: Boolean,
        @c_2("serverFile")
        val serverFile: String?,
    )

    @Keep
    data class SelectedServer(
        @c_2("img") val img: String?,
        @c_2("strConfig") val strConfig: String?
    )

//serverConfig
    @Keep
    data class Category(
        @c_2("visible")
        val visible: Boolean?,
        @c_2("name")
        val name: String?,
        @c_2("img")
        val img: String?,
        @c_2("configs")
        val configs: List<String>?
    ) : a_2 {
        // Groups always start collapsed, whatever the data says.
        override fun isInitiallyExpanded(): Boolean {
            return false
        }

        override fun getChildItemList(): List<String> {
            // Throws a NullPointerException when configs is null, so every Category shown as a
            // group must carry a configs list, even an empty one.
            return configs!!
        }
    }

    /**
     * decrypted, ping, ip, label, u and p are var so they can be filled in after the object is
     * built. u and p default to null when the username or password keys are absent.
     */
    @Keep
    data class StrConfig(
        @c_2("raw")
        val raw: String?,
        @c_2("decrypted")
        var decrypted: String?,
        @c_2("ping")
        var ping: Int?,
        @c_2("ip")
        var ip: String?,
        @c_2("img")
        val img: String?,
        @c_2("name")
        val name: String?,
        @c_2("label")
        var label: String?,
        @c_2("username")
        var u: String? = null,
        @c_2("password")
        var p: String? = null,
    )

    @Keep
    data class ParsedCategory(
        @c_2("visible")
        var visible: Boolean?,
        @c_2("name")
        var name: String?,
        @c_2("img")
        var img: String?,
        @c_2("configs")
        var configs: List<StrConfig>?
    ) : a_2 {
        /**
         * Parsed groups also always start collapsed.
         */
        override fun isInitiallyExpanded(): Boolean {
            return false
        }

        override fun getChildItemList(): List<StrConfig> {
            // Same rule as Category: a null configs list throws here instead of yielding no
            // children.
            return configs!!
        }
    }

    /**
     * Mirrors ServerConfig, except that its fields are mutable and categories holds StrConfig
     * lists instead of raw strings.
     */
    @Keep
    data class ParsedServerConfig(
        @c_2("default")
        var default: String?,
        @c_2("p")
        var p1: String?,
        @c_2("o")
        var o: Int?,
        @c_2("s")
        var s: Int?,
        @c_2("type")
        var type: Int?,
        @c_2("retry")
        var retry: Int?,
        @c_2("defaults")
        var defaults: Map<String, String>?,
        @c_2("categories")
        var categories: MutableList<ParsedCategory>?,
    )

    @Keep
    data class ServerConfig(
        @c_2("default")
        val default: String?,
        @c_2("p")
        var p1: String?,
        @c_2("o")
        var o: Int?,
        @c_2("s")
        var s: Int?,
        @c_2("type")
        var type: Int?,
        @c_2("retry")
        var retry: Int?,
        @c_2("defaults")
        var defaults: Map<String, String>?,
        @c_2("categories")
        val categories: Array<Category>?,
    )

    /**
     * The version arrays compare by identity in equals, as in AdUnit.
     */
    @Keep
    data class Ad(
        @c_2("serverFile")
        val serverFile: String?,
        @c_2("adSwitch")
        val adSwitch: Boolean?,
        @c_2("playVersions")
        val playVersions: Array<Int>?,
        @c_2("blackVersions")
        val blackVersions: Array<Int>?,
        @c_2("commonVersions")
        val commonVersions: Array<Int>?,
        @c_2("playConfig")
        val playConfig: VersionConfig?,
        @c_2("commonConfig")
        val commonConfig: VersionConfig?,
        @c_2("blackConfig")
        val blackConfig: VersionConfig?,

        @c_2("dcAfter")
        var _dcAfter: Int?,
    ) {
        // Falls back to 1 when dcAfter is absent
        val dcAfter: Int
            get() = _dcAfter ?: 1
    }

}
