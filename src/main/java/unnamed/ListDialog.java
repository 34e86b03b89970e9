/*
 * Builds a choose-one dialog entirely in code. The Builder gathers texts from resources, colours,
 * typefaces and a callback, and build() hands the builder to the private constructor. That
 * constructor stacks a title, a ListView and a right-aligned button vertically. Tapping an item
 * dismisses the dialog, then reports the position and text; the button only dismisses. The row
 * adapter and the click listener read the builder's fields when they run, not when the dialog is
 * built.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A dialog with a title, a list of items to choose one from, and a button that closes it.
 */
public class ListDialog extends Dialog {

    public interface ListCallback {

        /**
         * Runs after the dialog is dismissed, with the tapped row's view, its position and the
         * item's text.
         */
        void onSelection(ListDialog dialog, View itemView, int which, CharSequence text);
    }

    public static class Builder {

        private final Context context;
        private int backgroundColor = Color.WHITE;
        private CharSequence title;
        private int titleColor = Color.BLACK;
        /**
         * Without items the list is empty; title and negativeText stay null unless set.
         */
        private CharSequence[] items = new CharSequence[0];
        private int itemsColor = Color.BLACK;
        private int accentColor = Color.BLACK;
        private int secondaryColor = Color.GRAY;
        private CharSequence negativeText;
        /**
         * When false, setCancelable stops the back key from closing the dialog; the button still
         * closes it.
         */
        private boolean cancelable = true;
        private Typeface titleTypeface;
        private Typeface contentTypeface;
        private ListCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        /**
         * getText keeps any styling in the string resource.
         */
        public Builder title(int resId) {
            title = context.getText(resId);
            return this;
        }

        public Builder titleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder items(int arrayResId) {
            items = context.getResources().getTextArray(arrayResId);
            return this;
        }

        public Builder itemsColor(int color) {
            itemsColor = color;
            return this;
        }

        /**
         * The colour of the button.
         */
        public Builder accentColor(int color) {
            accentColor = color;
            return this;
        }

        /**
         * The colour of the lines between the items.
         */
        public Builder secondaryColor(int color) {
            secondaryColor = color;
            return this;
        }

        public Builder negativeText(int resId) {
            negativeText = context.getText(resId);
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * @param titleTypeface   for the title and the button
         * @param contentTypeface for the items
         */
        public Builder typeface(Typeface titleTypeface, Typeface contentTypeface) {
            this.titleTypeface = titleTypeface;
            this.contentTypeface = contentTypeface;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Each call makes a new dialog that keeps a reference to this builder rather than a copy.
         */
        public ListDialog build() {
            return new ListDialog(this);
        }
    }

    private ListDialog(final Builder builder) {
        super(builder.context);
        // Must precede setContentView, which is called last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = builder.context;
        // 16 dp in pixels: at density 2.0, round(32.0) = 32 px on three sides, and 16 px at the
        // bottom.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(builder.backgroundColor);
        root.setPadding(padding, padding, padding, padding / 2);

        TextView title = new TextView(context);
        title.setText(builder.title);
        title.setTextColor(builder.titleColor);
        title.setTypeface(builder.titleTypeface);
        title.setTextSize(20);
        root.addView(title);

        ListView list = new ListView(context);
        list.setDivider(new ColorDrawable(builder.secondaryColor));
        list.setDividerHeight(1);
        list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, builder.items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The root of the platform's one-line row layout is a TextView, which makes the
                // cast hold; colour and typeface are set on every bind.
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setTextColor(builder.itemsColor);
                item.setTypeface(builder.contentTypeface);
                return item;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first means the callback runs with the dialog already closing; the
                // text is looked up in builder.items by position, e.g. position 2 gives items[2].
                dismiss();
                if (builder.callback != null) {
                    builder.callback.onSelection(ListDialog.this, view, position, builder.items[position]);
                }
            }
        });
        root.addView(list);

        Button negative = new Button(context);
        negative.setText(builder.negativeText);
        negative.setTextColor(builder.accentColor);
        negative.setTypeface(builder.titleTypeface);
        // A transparent background leaves only the text, coloured by accentColor.
        negative.setBackgroundColor(Color.TRANSPARENT);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // END places the button at the right in left-to-right layouts and at the left in
        // right-to-left ones.
        params.gravity = Gravity.END;
        root.addView(negative, params);

        setCancelable(builder.cancelable);
        setContentView(root);
    }
}
