// Stand-in for a dependency-injection library's six-slot value holder.
package base

class Slots {
  var first: Any? = null
  var second: Any? = null
  var third: Any? = null
  var fourth: Any? = null
  var fifth: Any? = null
  var sixth: Any? = null
}
