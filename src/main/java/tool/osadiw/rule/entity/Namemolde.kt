package tool.osadiw.rule.entity

import tool.osadiw.rule.util.UnitConversion

/** One row of a converter list: the unit the typed value is shown in. */
class Namemolde(val unitsEnum: UnitConversion.UnitsEnum)
