package adapter

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.feedback.DensityHelper
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.ServersActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.api.Data
import com.bumptech.glide.Glide
import servers.CategoryListener

/**
 * Categories with their configs below them while expanded. Positions given to the
 * CategoryListener are indexes in the submitted list.
 */
class ServersAdapter : RecyclerView.Adapter<ServersAdapter.Holder>() {

    class Holder(view: View, val title: TextView, val image: ImageView?, val ping: TextView?) :
        RecyclerView.ViewHolder(view)

    private var categories: List<Data.ParsedCategory> = emptyList()
    private val expanded = HashSet<Int>()
    // category index and config; a null config is the category's own row
    private val rows = ArrayList<Pair<Int, Data.StrConfig?>>()
    private var categoryListener: CategoryListener? = null
    private var serverClickListener: ServersActivity.ServerClickListener? = null

    fun setCategoryListener(listener: CategoryListener) {
        categoryListener = listener
    }

    fun setServerClickListener(listener: ServersActivity.ServerClickListener) {
        serverClickListener = listener
    }

    fun submitList(list: List<Data.ParsedCategory>) {
        categories = list
        expanded.clear()
        list.forEachIndexed { i, category -> if (category.isInitiallyExpanded()) expanded.add(i) }
        refresh()
    }

    fun refresh() {
        rows.clear()
        categories.forEachIndexed { i, category ->
            rows.add(i to null)
            if (i in expanded) category.configs?.forEach { rows.add(i to it) }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = if (rows[position].second == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val densityHelper = DensityHelper(context)
        val padding = densityHelper.dpToPx(12)
        val row = LinearLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(ContextCompat.getColor(context,
                if (viewType == 0) R.color.blue_btn else R.color.blue_bg))
        }
        val title = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setPadding(padding, 0, padding, 0)
        }
        if (viewType == 0) {
            val size = densityHelper.dpToPx(32)
            val image = ImageView(context).apply { layoutParams = LinearLayout.LayoutParams(size, size) }
            title.setTypeface(null, Typeface.BOLD)
            row.addView(image)
            row.addView(title)
            return Holder(row, title, image, null)
        }
        val ping = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }
        row.addView(title)
        row.addView(ping)
        return Holder(row, title, null, ping)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val (index, config) = rows[position]
        if (config == null) {
            val category = categories[index]
            holder.title.text = category.name
            Glide.with(holder.itemView).load(category.img).into(holder.image!!)
            holder.itemView.setOnClickListener {
                if (!expanded.remove(index)) expanded.add(index)
                refresh()
                categoryListener?.onCategoryClick(index)
            }
            categoryListener?.onCategoryBound(index)
        } else {
            val context = holder.itemView.context
            val ping = config.ping
            holder.title.text = config.label
            holder.ping!!.text = if (ping != null && ping >= 0) context.getString(R.string.ping_ms, ping)
            else context.getString(R.string.no_ping)
            holder.itemView.setOnClickListener { serverClickListener?.onServerClick(config) }
        }
    }
}
