package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp

import android.view.View
import android.widget.TextView
import androidx.lifecycle.v_2
import app.network.ServerManager
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import com.tencent.mmkv.MMKV
import j8.a_2
import j8.b_2
import m3.c_2
import m3.m_2

/**
 * Holds listener and factory types used by the home screen; each nested type is given the
 * HomeActivity it acts on.
 */
class HomeActivity{
    object BooleanLiveDataFactory : Function0<v_2<Boolean>>
    {
        override fun invoke(): v_2<Boolean> = v_2()
    }
    object SettingMmkvFactory : Function0<MMKV>
    {
        /**
         * MULTI_PROCESS_MODE lets another process open the same "SETTING" store and see its
         * writes.
         */
        override fun invoke(): MMKV = MMKV.mmkvWithID("SETTING",MMKV.MULTI_PROCESS_MODE)
    }
    object MainMmkvFactory : Function0<MMKV>
    {
        /**
         * Same multi-process mode as the other stores, under the "MAIN" ID.
         */
        override fun invoke(): MMKV = MMKV.mmkvWithID("MAIN",MMKV.MULTI_PROCESS_MODE)
    }
    object ServerRawMmkvFactory : Function0<MMKV>
    {
        /**
         * Same multi-process mode as the other stores, under the "SERVER_RAW" ID.
         */
        override fun invoke(): MMKV = MMKV.mmkvWithID("SERVER_RAW",MMKV.MULTI_PROCESS_MODE)
    }
    object IntLiveDataFactory : Function0<v_2<Int>>
    {
        override fun invoke(): v_2<Int> = v_2()
    }
    object StringLiveDataFactory : Function0<v_2<String>>
    {
        override fun invoke(): v_2<String> = v_2()
    }
    class AdFailureListener : c_2() {
        override fun F(loadAdError: m_2) {
            loadAdError.b()
            loadAdError.a()
            loadAdError.c()
        }
    }
    class TourConnectStep(private val view: View , private val activity: HomeActivity) : b_2
    {
        // Only the caption text is set; b() leaves the step as it is.
        override fun a() {
            view.findViewById<TextView>(R.id.custom_text).text=activity.getString(R.string.tour_connect)
        }

        override fun b() {
        }

    }
    class TourMenuStep(private val view:View,private val activity: HomeActivity) : b_2
    {
        override fun a() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_menu)
        }

        override fun b() {
        }

    }
    class TourLocationStep(private val view: View, private val activity: HomeActivity) : b_2
    {
        override fun a() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_location)
        }

        override fun b() {
        }

    }
    class EmptyListener : a_2
    {
        override fun a() {

        }

        override fun b() {

        }

    }
    /**
     * Called when the server manager finishes; work is moved to the UI thread because views are
     * touched.
     */
    class BalloonListener(private val activity: HomeActivity) : ServerManager.DoneListener
    {
        private fun showBalloon(homeActivity: HomeActivity)
        {
            // The country is refreshed before the balloon is anchored so it points at the updated
            // card.
            homeActivity.refreshCountry()
            // serversCard must be set before this runs or the forced unwrap throws.
            homeActivity.balloon?.y0(homeActivity.serversCard!!)
            // The balloon is dismissed after 2000 ms.
            homeActivity.balloon?.L(2000L)
            homeActivity.connect()
        }

        override fun onDone() {
            activity.runOnUiThread {
                showBalloon(activity)
            }

        }


    }
    /**
     * Same as BalloonListener, then clears sentStopMessage after connect() so a later stop message
     * can be sent again.
     */
    class BalloonListenerWithStop(private val activity:HomeActivity) : ServerManager.DoneListener
    {
        private fun showBalloon(homeActivity: HomeActivity)
        {
            homeActivity.refreshCountry()
            homeActivity.balloon?.y0(homeActivity.serversCard!!)
            homeActivity.balloon?.L(2000L)
            homeActivity.connect()
            homeActivity.sentStopMessage=false
        }

        override fun onDone() {
            activity.runOnUiThread{
                showBalloon(activity)
            }

        }

    }

}
