/*
 * Binds one row per Namemolde. Each row shows the label of its unit and the value num, read as a
 * value in enums and converted to that unit through UnitConversion.convert. setNum and setEnums
 * only store their value, so a screen must rebind the rows after changing either one.
 */
package tool.osadiw.rule.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import tool.osadiw.rule.R;
import tool.osadiw.rule.entity.Namemolde;
import tool.osadiw.rule.util.UnitConversion;

/**
 * Rows of a converter screen: each shows its unit's label and num, given in enums, converted into
 * that unit.
 */
public class MeasuringAdapetr extends RecyclerView.Adapter<MeasuringAdapetr.ViewHolder> {
    private final List<Namemolde> data;
    private double num;
    /**
     * Must be set before the first bind, because onBindViewHolder passes it to convert as the
     * source unit.
     */
    private UnitConversion.UnitsEnum enums;

    public MeasuringAdapetr(List<Namemolde> data) {
        this.data = data;
    }

    public double getNum() {
        return num;
    }

    public void setNum(double num) {
        this.num = num;
    }

    public UnitConversion.UnitsEnum getEnums() {
        return enums;
    }

    public void setEnums(UnitConversion.UnitsEnum enums) {
        this.enums = enums;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_measuring, parent, false));
    }

    /**
     * new BigDecimal throws NumberFormatException when the converted value is NaN or infinite, so
     * num times the factors must stay finite.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Every row converts the same num and only the target unit differs. For example, num 1
        // with enums LG_M shows 100 on the LG_CM row and 0.001 on the LG_KM row.
        UnitConversion.UnitsEnum unit = data.get(position).getUnitsEnum();
        holder.name.setText(unit.getLabel());
        // Ten significant digits hide the binary noise of the factors: 12 inch reads 1 ft, not 0.9999999999999999.
        holder.value.setText(new BigDecimal(UnitConversion.convert(num, enums, unit))
                .round(new MathContext(10)).stripTrailingZeros().toPlainString());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView value;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_name);
            value = itemView.findViewById(R.id.tv_value);
        }
    }
}
