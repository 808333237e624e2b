package text

object StringUtils {

    /** True when [search] occurs in [str]; a null on either side never matches. */
    @JvmStatic
    fun contains(str: String?, search: String?, ignoreCase: Boolean): Boolean {
        if (str == null || search == null) return false
        return str.contains(search, ignoreCase)
    }
}
