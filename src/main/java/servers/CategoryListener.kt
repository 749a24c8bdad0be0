package servers

interface CategoryListener {
    fun onCategoryClick(position: Int)
    fun onCategoryBound(position: Int)
}
