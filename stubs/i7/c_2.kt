// Stand-in for Play services' LocationSettingsResponse.
package i7

class c_2
