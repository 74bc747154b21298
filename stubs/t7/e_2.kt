// Stand-in for Play services' OnSuccessListener.
package t7

interface e_2<in T> {
    fun onSuccess(result: T?)
}
