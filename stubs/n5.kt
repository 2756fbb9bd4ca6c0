// Stand-in for a library type that the app only names.
package n5

interface g_2
