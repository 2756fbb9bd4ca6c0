// Stand-in for a library type that the app only names.
package k1

interface f_2
