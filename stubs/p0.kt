// Stand-in for a library type that the app only names.
package p0

interface p_2
