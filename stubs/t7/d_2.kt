// Stand-in for Play services' OnFailureListener.
package t7

interface d_2 {
    fun onFailure(exception: Exception)
}
