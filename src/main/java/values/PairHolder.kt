package values

/** Holds the current [pair]; it may be replaced, and readers see the new one. */
class PairHolder(@JvmField var pair: ValuePair?)
