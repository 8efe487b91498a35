package listener

/** A meat row was tapped: its meat, whether its doneness part was tapped, or the add row. */
interface MeatRareSelectListener {
    fun meatRareSelect(meatIndex: Int, rare: Boolean, add: Boolean)
}
