// Stand-in for the colour picker popup (top.defaults:colorpicker's ColorPickerPopup, not served by any registry): a small dialog of colour swatches that hands back the picked colour.
package colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

public class ColorPickerPopup {

    public abstract static class ColorPickerObserver {
        public abstract void onColorPicked(int color);
    }

    private static final int[] SWATCHES = {
            Color.BLACK, 0xFF616161, 0xFF9E9E9E, Color.WHITE,
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF00BCD4, 0xFF4CAF50, 0xFF8BC34A,
            0xFFFFEB3B, 0xFFFF9800, 0xFF795548, 0xFF607D8B};

    private final Context context;
    private final int initialColor;

    private ColorPickerPopup(Builder builder) {
        context = builder.context;
        initialColor = builder.initialColor;
    }

    public void show(View parent, ColorPickerObserver observer) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (48 * density), margin = (int) (6 * density);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        grid.setPadding(margin, margin * 2, margin, margin);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(grid)
                .setNegativeButton("انصراف", null)
                .create();
        for (int color : SWATCHES) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            // The colour the picker opens with is ringed.
            swatch.setStroke((int) ((color == initialColor ? 4 : 1) * density), Color.GRAY);
            View view = new View(context);
            view.setBackground(swatch);
            view.setOnClickListener(v -> {
                dialog.dismiss();
                observer.onColorPicked(color);
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(view, params);
        }
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private int initialColor = Color.BLACK;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        /**
         * The brightness, alpha and indicator options are ignored in this stub, which shows only
         * sixteen fixed opaque swatches; the library's popup honours these options.
         */
        public Builder enableBrightness(boolean enable) {
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            return this;
        }

        public Builder showIndicator(boolean show) {
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }
}
