/*
 * Converts between units of one kind by mapping the value onto the kind's base unit and back. Each
 * UnitsEnum constant carries a label plus the factor and offset of that mapping. convert applies
 * the source mapping forwards and the target mapping backwards. Nothing checks that both units
 * share a kind.
 */
package tool.osadiw.rule.util;

/**
 * Converts a value between two units of one kind. Each unit says how a value in it maps onto its
 * kind's base unit (°C, m³, kg, m, m²): base = value * factor + offset. Only temperatures have an
 * offset, so they convert through °C.
 */
public class UnitConversion {

    public enum UnitsEnum {
        SH_S("摄氏(°C)", 1),
        /**
         * 5 / 9d keeps the division in double, whereas 5 / 9 alone would be integer 0. -32 * 5 is
         * the int -160 before it is divided. For example, 212 °F gives 212 * 5/9 - 160/9 = 100 °C.
         */
        HU_S("华氏(°F)", 5 / 9d, -32 * 5 / 9d),
        KA_S("开氏(°K)", 1, -273.15),
        LA_S("兰氏(°R)", 5 / 9d, -273.15),
        LE_S("列氏(°Re)", 1.25),

        VO_KM("立方千米（km）", 1e9),
        VO_M("立方米（m）", 1),
        VO_FM("立方分米（dm）", 1e-3),
        VO_CM("立方厘米（cm）", 1e-6),
        VO_HM("立方毫米（mm³）", 1e-9),
        VO_L("升（l）", 1e-3),
        VO_UKGAL("英制加仑（uk gal）", 4.54609e-3),
        VO_USGAL("美制加仑（us gal）", 3.785411784e-3),
        VO_MOZ("美制液体盎司（oz）", 2.95735295625e-5),
        VO_YOZ("英制液体盎司（oz）", 2.84130625e-5),

        EG_T("吨（t）", 1000),
        EG_KG("千克（kg）", 1),
        EG_G("克（g）", 1e-3),
        EG_MG("毫克（mg）", 1e-6),
        EG_UG("微克（μg）", 1e-9),
        EG_LB("磅（lb）", 0.45359237),
        EG_OZ("盎司（oz）", 0.028349523125),
        EG_CT("克拉（ct）", 2e-4),

        LG_KM("千米（km）", 1000),
        LG_M("米（m）", 1),
        LG_Dm("分米（dm）", 0.1),
        LG_CM("厘米（cm）", 0.01),
        LG_MM("毫米（mm）", 1e-3),
        LG_UM("微米（um）", 1e-6),
        LG_NM("纳米（nm）", 1e-9),
        LG_INCH("英寸（inch）", 0.0254),
        LG_INC("英尺（ft）", 0.3048),

        AR_KM("平方千米（k㎡）", 1e6),
        AR_M("平方米（㎡）", 1),
        AR_FM("平方分米（d㎡）", 1e-2),
        AR_LM("平方厘米（c㎡）", 1e-4),
        AR_HM("平方毫米（m㎡）", 1e-6),
        AR_CM("亩（公亩）", 100),
        AR_Q("顷（ha）", 1e4),
        AR_YM("英亩（acre）", 4046.8564224),
        AR_YL("平方英里（sq.mi）", 2589988.110336),
        AR_YC("平方英尺（sq.ft）", 0.09290304);

        private final String label;
        private final double factor;
        private final double offset;

        UnitsEnum(String label, double factor) {
            this(label, factor, 0);
        }

        UnitsEnum(String label, double factor, double offset) {
            this.label = label;
            this.factor = factor;
            this.offset = offset;
        }

        public String getLabel() {
            return label;
        }
    }

    public static double convert(double value, UnitsEnum from, UnitsEnum to) {
        // The division inverts the target's mapping. For example, 212 °F to KA_S gives (100 -
        // (-273.15)) / 1 = 373.15. Converting a unit to itself returns value up to floating-point
        // rounding.
        return (value * from.factor + from.offset - to.offset) / to.factor;
    }
}
