package functions

/** A shared function object; [index] picks which body it stands for. */
class IndexedFunction(@JvmField val index: Int)
