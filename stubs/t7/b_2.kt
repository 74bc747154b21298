// Stand-in for Play services' OnCanceledListener.
package t7

interface b_2 {
    fun onCanceled()
}
