/*
 * Picks the categories of a product, or the categories a product list is filtered by
 * ("selectMode"). The category table holds three kinds of rows: type 1 main groups, type 2
 * subgroups under a main group, and type 0 hashtags. The screen lists them in three sections:
 * one main group, one subgroup of it and any number of hashtags can be checked. When the product
 * screen opens it with "editMode", the ids it sends in "selectedPrimaryGroup",
 * "selectedSecondaryGroup" and "hashtags" start checked. Outside select mode new groups can be
 * added and a long press deletes one. The floating button returns the choice as
 * "primaryGroupID", "secondaryGroupID" (0 when none) and "hashtags" (an int array, maybe empty).
 */
package old.adinapp.supermarket.product.category;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import app.main.BaseSupermarketActivity;

import beltenor.AppUtils;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomTextView;

public class ActivityChooseCategory extends BaseSupermarketActivity {

    LinearLayout container;
    /**
     * In select mode the screen only picks; groups cannot be added or deleted from here.
     */
    boolean selectMode = false;
    int primaryGroupId = 0;
    int secondaryGroupId = 0;
    ArrayList<Integer> hashtagIds = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        selectMode = getIntent().getBooleanExtra("selectMode", false);
        if (getIntent().getBooleanExtra("editMode", false)) {
            primaryGroupId = getIntent().getIntExtra("selectedPrimaryGroup", 0);
            secondaryGroupId = getIntent().getIntExtra("selectedSecondaryGroup", 0);
            int[] hashtags = getIntent().getIntArrayExtra("hashtags");
            if (hashtags != null)
                for (int id : hashtags)
                    hashtagIds.add(id);
        }

        title = getString(R.string.product_group);
        container = findViewById(R.id.lytAll);
        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipe);
        swipeRefresh.setEnabled(false);
        findViewById(R.id.txtRight).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txtFab)).setText(getString(R.string.ic_save));
        findViewById(R.id.fab).setOnClickListener(this::returnChoice);

        CategoryDao.createCategoryTable();
        loadCategories();
    }

    /**
     * Rebuilds the three sections from the category table and the current choice.
     */
    void loadCategories() {
        container.removeAllViews();

        addSectionTitle(getString(R.string.primary_group));
        for (CategoryDao.CategoryItem item : CategoryDao.getType1Categories()) {
            addCategoryRow(item, item.categoryId == primaryGroupId, this::onPrimaryChecked);
        }
        if (!selectMode)
            addNewRow(1);

        // Subgroups belong to one main group, so they are offered only once one is checked.
        if (primaryGroupId > 0) {
            addSectionTitle(getString(R.string.secondary_group));
            for (CategoryDao.CategoryItem item : CategoryDao.getSubcategoriesOf(primaryGroupId)) {
                addCategoryRow(item, item.categoryId == secondaryGroupId, this::onSecondaryChecked);
            }
            if (!selectMode)
                addNewRow(2);
        }

        addSectionTitle(getString(R.string.hashtags));
        for (CategoryDao.CategoryItem item : CategoryDao.getType0Categories()) {
            addCategoryRow(item, hashtagIds.contains(item.categoryId), this::onHashtagChecked);
        }
        if (!selectMode)
            addNewRow(0);

        if (primaryGroupId == 0 && secondaryGroupId == 0 && hashtagIds.isEmpty())
            ((TextView) findViewById(R.id.txtTitleBottom)).setText(R.string.no_group_selected);
        else
            ((TextView) findViewById(R.id.txtTitleBottom)).setText("");

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    interface OnCategoryChecked {
        void onChecked(int categoryId, boolean checked);
    }

    void addSectionTitle(String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setPadding(16, 24, 16, 8);
        container.addView(title);
    }

    void addCategoryRow(CategoryDao.CategoryItem item, boolean checked, OnCategoryChecked listener) {
        View rowView = getLayoutInflater().inflate(R.layout.check_box_single, null);
        CompoundButton check = rowView.findViewById(R.id.chk);
        check.setText(item.name);
        check.setChecked(checked);
        check.setOnClickListener(v -> listener.onChecked(item.categoryId, check.isChecked()));
        if (!selectMode)
            check.setOnLongClickListener(v -> {
                showDeleteDialog(item);
                return true;
            });
        container.addView(rowView);
    }

    void addNewRow(int type) {
        MyCustomTextView addView = new MyCustomTextView(this);
        addView.setText(getString(R.string.plus2) + " " + getString(R.string.add_group));
        addView.setOnClickListener(v -> showAddDialog(type));
        container.addView(addView);
    }

    /**
     * Checking a main group unchecks the others and drops the subgroup, which belonged to the old
     * main group.
     */
    private void onPrimaryChecked(int categoryId, boolean checked) {
        primaryGroupId = checked ? categoryId : 0;
        secondaryGroupId = 0;
        loadCategories();
    }

    private void onSecondaryChecked(int categoryId, boolean checked) {
        secondaryGroupId = checked ? categoryId : 0;
        loadCategories();
    }

    private void onHashtagChecked(int categoryId, boolean checked) {
        hashtagIds.remove((Integer) categoryId);
        if (checked)
            hashtagIds.add(categoryId);
        loadCategories();
    }

    /**
     * Asks for the name of a new group of the given type (1 main group, 2 subgroup of the checked
     * main group, 0 hashtag); a name that already exists at that level is refused.
     */
    void showAddDialog(int type) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = getLayoutInflater().inflate(R.layout.popup_edittext, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) dialog.show();

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtYes = view.findViewById(R.id.txtYes);
        MyCustomEditText edittext = view.findViewById(R.id.myEditText);
        txtTitle.setText(R.string.add_group);
        txtDesc.setVisibility(View.GONE);
        txtYes.setText(R.string.ic_save);
        edittext.setHintAndDescText(getString(R.string.group_name));
        txtYes.setOnClickListener(v -> addCategory(type, edittext.getText().trim(), dialog));
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    private void addCategory(int type, String name, Dialog dialog) {
        if (name.length() == 0) {
            AppUtils.showToast(getString(R.string.lenght_zero));
            return;
        }
        int parentId = type == 2 ? primaryGroupId : 0;
        if (CategoryDao.categoryExists(name, parentId, type)) {
            AppUtils.showToast(getString(R.string.group_exists));
            return;
        }
        if (type == 1)
            CategoryDao.insertCategoryType1(name);
        else if (type == 2)
            CategoryDao.insertSubcategory(parentId, name);
        else
            CategoryDao.insertCategoryType0(name);
        dialog.dismiss();
        loadCategories();
    }

    void showDeleteDialog(CategoryDao.CategoryItem item) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = getLayoutInflater().inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) dialog.show();

        ((TextView) dialogView.findViewById(R.id.txtTitle)).setText(item.name);
        ((TextView) dialogView.findViewById(R.id.txtDesc)).setText(R.string.delete_group_desc);
        ((TextView) dialogView.findViewById(R.id.txtYes)).setText(R.string.yes);
        ((TextView) dialogView.findViewById(R.id.txtNo)).setText(R.string.no);
        dialogView.findViewById(R.id.txtYes).setOnClickListener(v -> deleteCategory(item, dialog));
        dialogView.findViewById(R.id.txtNo).setOnClickListener(v -> dialog.dismiss());
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    /**
     * Deleting a main group also deletes its subgroups (CategoryDao), so a choice inside it is
     * dropped too.
     */
    private void deleteCategory(CategoryDao.CategoryItem item, Dialog dialog) {
        CategoryDao.deleteCategory(item.categoryId);
        if (item.categoryId == primaryGroupId) {
            primaryGroupId = 0;
            secondaryGroupId = 0;
        }
        if (item.categoryId == secondaryGroupId)
            secondaryGroupId = 0;
        hashtagIds.remove((Integer) item.categoryId);
        dialog.dismiss();
        loadCategories();
    }

    private void returnChoice(View v) {
        int[] hashtags = new int[hashtagIds.size()];
        for (int i = 0; i < hashtags.length; i++)
            hashtags[i] = hashtagIds.get(i);
        Intent data = new Intent();
        data.putExtra("primaryGroupID", primaryGroupId);
        data.putExtra("secondaryGroupID", secondaryGroupId);
        data.putExtra("hashtags", hashtags);
        setResult(RESULT_OK, data);
        finish();
    }
}
