/*
 * Lists the visible server categories and lets the user pick a server, then closes with RESULT_OK
 * once the choice is stored in ServerManager. ServerManager progress reports refresh the list, and
 * a category click asks ServerManager to ping that category. Picking a server other than the
 * selected one shows a loading dialog and requests ads. After 5 seconds it shows a rewarded ad if
 * one is ready, otherwise an interstitial, otherwise it returns at once. Each of these paths ends
 * in returnConfig.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp

import adapter.ServersAdapter
import ad.manager.AdCallback
import ad.manager.AdManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.api.Data
import app.feedback.StatusDialog
import app.network.ServerManager
import servers.CategoryListener

class ServersActivity : AppCompatActivity() {
    private var serversList: RecyclerView? = null
    private var serverManager: ServerManager? = null
    private val adapter = ServersAdapter()

    interface ServersListener {
        fun onProgress(value:Int)
    }

    interface ServerClickListener {
        fun onServerClick(strConfig: Data.StrConfig)
    }

    /**
     * The choice is saved through selectConfig before finishing, and the result Intent carries no
     * extras.
     */
    private fun returnConfig(config: Data.StrConfig) {
        val returnIntent = Intent()

        serverManager?.selectConfig(config, true)

        setResult(RESULT_OK, returnIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servers)

        val adManager = AdManager.get(this)
        val adView = m3.h_2(this).apply {
            setAdSize(m3.f_2.g)
        }
        adManager.loadBanner(0, adView)

        val container = findViewById<FrameLayout>(R.id.adContainer)
        container.addView(adView)

        serverManager = ServerManager.get(applicationContext)

        // The reported value is ignored; every report redraws the whole adapter.
        serverManager?.setProgressListener(object : ServersListener {
            override fun onProgress(value: Int) {
                adapter.refresh()
            }
        })


        serversList = findViewById(R.id.serversRV)

        // Holds only categories whose visible is true, so null counts as hidden. Its indices must
        // match adapter positions, because the category listener maps a clicked position back into
        // this same list.
        val visibleCategories = java.util.ArrayList<Data.ParsedCategory>()
        // The !! throws if parsedConfig or its categories is null, so servers must already be
        // parsed before this screen opens.
        serverManager?.parsedConfig?.categories!!.forEach { c ->
            if(c.visible == true) {
                visibleCategories.add(c)
            }
        }

        serversList?.setHasFixedSize(true)
        serversList?.layoutManager = LinearLayoutManager(this)

        adapter.setCategoryListener(object : CategoryListener {
            override fun onCategoryClick(position: Int) {
                serverManager?.pingCategoryByName(visibleCategories[position].name!!, position)
            }
            override fun onCategoryBound(position:Int) {}
        })
        adapter.setServerClickListener(object : ServerClickListener {
            override fun onServerClick(strConfig: Data.StrConfig) {
                // Clicking the server that is already selected does nothing, because the decrypted
                // strings are equal. With no selection yet, the right side is null, so any click
                // goes ahead.
                if(strConfig.decrypted != serverManager?.selectedConfig?.decrypted) {
                    val dialog = StatusDialog(this@ServersActivity, StatusDialog.DialogType.Loading)
                    dialog.show()

                    adManager.loadInterstitial(3)

                    // Sets the callback on the shared AdManager, replacing any earlier one, so a
                    // closed interstitial returns this click's config.
                    adManager.callback = object : AdCallback {
                        override fun onAdClosed() {
                            returnConfig(strConfig)
                        }
                    }

                    adManager.loadRewarded(0)

                    // Waits 5000 ms after the ad requests before dismissing the dialog and
                    // choosing rewarded, then interstitial, then a direct return.
                    Handler().postDelayed({
                        dialog.dismiss()

                        val rewarded = adManager.rewardedAd
                        if(rewarded != null && rewarded.a()) {
                            Log.i("mtestad", "rewarded loaded")
                            // Both overridden methods of this object call returnConfig, so the
                            // choice is stored whichever of them runs.
                            adManager.rewardedAd?.c(this@ServersActivity, object : c4.c_2() {
                                override fun a() {
                                    returnConfig(strConfig)
                                    super.a()
                                }
                                override fun e(p0: c4.a_2) {
                                    returnConfig(strConfig)
                                }
                            })
                        } else {
                            val inter = adManager.interstitialAd
                            if(inter != null && inter.c()) {
                                Log.i("mtestad", "rewarded not loaded, using inter")
                                adManager.interstitialAd?.k()
                            } else {
                                returnConfig(strConfig)
                            }
                        }
                    }, 5000)
                }
            }
        })
        serversList?.adapter = adapter

        adapter.submitList(visibleCategories)
    }
}
