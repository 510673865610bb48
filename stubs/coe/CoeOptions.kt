// Stand-in for the COE engine SDK's CoeOptions (the maker's renderer, not served): the options an engine is made with.
package coe

data class CoeOptions(
    val colorSpace: Int,
    val name: String,
    val colorStandard: Int = 0,
    val decodeMode: Int = 0
)
