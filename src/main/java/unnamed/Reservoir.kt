package unnamed

import kotlin.random.Random

// Reservoir sampling: keeps a uniform random sample of at most size items.
class Reservoir<T>(val size: Int) {
    /**
     * Counts every item offered since the last drain, not just those kept.
     */
    var i = 0
        private set

    private val objs = ArrayList<T>(size)

    operator fun plusAssign(o: T) {
        // Item number i replaces a random slot with chance size/i; e.g. size 10, item 20: 1/2.
        i++
        if (i - 1 < size) objs.add(o)
        else Random.nextInt(i).also { if (it < size) objs[it] = o }
    }

    fun drain(): Collection<T> {
        val r = ArrayList(objs)
        i = 0
        objs.clear()
        return r
    }
}
