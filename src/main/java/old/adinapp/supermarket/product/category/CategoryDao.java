/*
 * Keeps a local SQLite table "category" whose rows are one of three kinds, told apart by the type
 * column: 0, 1, or 2, where a type 2 row stores the id of a type 1 row in parent.
 * createCategoryTable builds the table from getColumns, or adds any columns it lacks.
 * importCategories parses an encoded string of "&&"-separated pieces, each led by a type digit,
 * through the extract methods. It then inserts names not already stored, type 1 first so the type
 * 2 row can find its parent id. The list, lookup and delete methods all work through
 * G.getDatabase().
 */
package old.adinapp.supermarket.product.category;

import android.database.Cursor;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import app.localdb.DatabaseSetup;

import beltenor.AppUtils;

public class CategoryDao {

	// inner classes
	// ---------

	static class ColumnSpec {
		/**
		 * columnType is pasted as is after the quoted name in CREATE TABLE and is also handed to
		 * addColumn.
		 */
		String columnName, columnType, defaultValue;

		ColumnSpec(String strColName, String strColType, String strDefVal) {
			this.columnName = strColName;
			this.columnType = strColType;
			this.defaultValue = strDefVal;
		}
	}

	/**
	 * parentId is filled only by getSubcategories; every other list method leaves it at 0.
	 */
	public static class CategoryItem {
		int categoryId;
		int parentId;
		String name;
	}

	// table creation
	// ----------

	public static void createCategoryTable() {
		// -- get table column definitions
		ArrayList<ColumnSpec> columns = getColumns();
		// An existing table is extended in place instead of recreated, so rows already stored
		// survive an upgrade.
		if (!DatabaseSetup.tableExists("category")) { // table not exists
			// -- create sql for table creation
			String sql = "create table if not exists category (";
			for (ColumnSpec column : columns) {
				sql += "'" + column.columnName + "' "
						+ column.columnType + ",";
			}
			// Drops the trailing comma, e.g. two columns give "create table if not exists category
			// ('category_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'type' INTEGER);".
			sql = sql.substring(0, sql.length() - 1) + ");";

			// -- create table
			G.getDatabase().execSQL(sql);
		} else {
			// Only missing columns are added; a column that exists with a different type is left
			// unchanged.
			for (ColumnSpec column : columns) {
				if (!DatabaseSetup.columnExists("category",
						column.columnName)) {

					// -- add column to table
					DatabaseSetup.addColumn("category", column.columnName,
							column.columnType);
				}
			}
		}
	}

	// -- get list of all category columns
	public static ArrayList<ColumnSpec> getColumns() {
		// List order becomes the column order of a newly created table.
		ArrayList<ColumnSpec> columns = new ArrayList<>();
		ColumnSpec col;
		col = new ColumnSpec("category_id","INTEGER PRIMARY KEY AUTOINCREMENT ","0");
		columns.add(col);
		col = new ColumnSpec("type", "INTEGER", "نوع گروه");
		columns.add(col);
		col = new ColumnSpec("name", "TEXT", "نام گروه");
		columns.add(col);
		col = new ColumnSpec("parent", "INTEGER", "سرگروه");
		columns.add(col);

		return columns;
	}

	///////////////////
	// parse encoded category string

	public static void importCategories(String categoryStr) {
		// The literal text "null" is treated the same as a null reference.
		if (categoryStr == null || categoryStr.equals("null") || categoryStr.length() < 1) return;
		// Input with no "&" cannot hold any "&&" marker, so it is dropped before the escaped
		// "&amp;" is turned back into "&".
		if (!categoryStr.contains("&")) return;
		categoryStr = categoryStr.replace("&amp;", "&");
		String type1Name = extractType1Name(categoryStr);
		String type2Name = extractType2Name(categoryStr);
		ArrayList<String> type0Names = extractType0Names(categoryStr);


		// The extract methods return "" rather than null when no piece matches, so the length
		// check is what skips absent names.
		if (type1Name != null && type1Name.length() > 0 && !categoryExists(type1Name, 0, 1)) {
			insertCategoryType1(type1Name);
		}

		// The subcategory is matched and inserted under the id of the type 1 name, so this must
		// run after the type 1 insert above; if that name is missing, findType1CategoryId returns 0 and
		// the row gets parent 0.
		if (type2Name != null && type2Name.length() > 0 && !categoryExists(type2Name, findType1CategoryId(type1Name), 2)) {
			insertSubcategory(findType1CategoryId(type1Name), type2Name);
		}

		if (type0Names != null) {
			for (String type0Name : type0Names) {
				// Pieces that are just the digit, which leaves an empty name, and pieces reading
				// "null" are skipped.
				if (type0Name.length() > 0 && !type0Name.equals("null") && !categoryExists(type0Name, 0, 0)) {
					insertCategoryType0(type0Name);
				}
			}
		}
	}


	/**
	 * Bound parameter, so the name needs no quoting. If several type 1 rows share the name,
	 * moveToLast makes the last row's id the result; 0 when none match.
	 */
	public static int findType1CategoryId(String pname) {
		Cursor cur = G.getDatabase().rawQuery(
				"SELECT category_id FROM category WHERE type = 1 AND name = ?;", new String[]{pname});
		cur.moveToLast();
		int res = (cur.getCount() > 0 ? AppUtils.getIntColumn(cur, "category_id") : 0);
		cur.close();
		return res;
	}

	public static int findCategoryId(String pname) {
		// Doubling single quotes keeps a name like O'Neil inside the SQL string literal.
		if (pname != null) pname = pname.replace("'", "''");
		Cursor cur = G.getDatabase().rawQuery(
				"SELECT category_id FROM category WHERE name = '" + pname + "';", null);
		cur.moveToLast();
		int res = (cur.getCount() > 0 ? AppUtils.getIntColumn(cur, "category_id") : 0);
		cur.close();
		return res;
	}

	/**
	 * parent is compared against a quoted number; with the INTEGER column affinity SQLite turns
	 * '5' into 5, so it still matches.
	 */
	public static int findCategoryIdByParent(int parentId, String pname) {
		if (pname != null) pname = pname.replace("'", "''");
		Cursor cur = G.getDatabase().rawQuery(
				"SELECT category_id FROM category WHERE name = '" + pname
						+ "' AND parent = '" + parentId + "';", null);
		cur.moveToLast();
		int res = (cur.getCount() > 0 ? AppUtils.getIntColumn(cur, "category_id") : 0);
		cur.close();
		return res;
	}

	/**
	 * Returns only the first piece starting with "1". For "1Dairy&&2Milk&&0Fresh" the pieces are
	 * "1Dairy", "2Milk", "0Fresh", so the result is "Dairy". A string without "&&" gives "" even
	 * if it starts with "1".
	 */
	public static String extractType1Name(String packetStr) {
		if (packetStr == null) return "";
		if (packetStr.contains("&&")) {
			String[] pieces = packetStr.split("&&");
			for (String piece : pieces)
				if (piece.startsWith("1"))
					return (piece.substring(1));
		}
		return "";
	}

	public static String extractType2Name(String packetStr) {
		if (packetStr == null) return "";
		if (packetStr.contains("&&")) {
			String[] pieces = packetStr.split("&&");
			for (String piece : pieces)
				if (piece.startsWith("2"))
					return (piece.substring(1));
		}
		return "";
	}

	// -- replace the type markers of an encoded category string with spaces
	public static String toDisplayText(String packetStr) {
		// Null and empty input both give "".
		if (packetStr == null) return "";
		if (packetStr.length() < 1) return "";
		// Only markers preceded by "&&" are replaced, e.g. "&&1Dairy&&2Milk" becomes " Dairy
		// Milk", while a leading digit with no "&&" before it stays.
		return packetStr.replace("&&0", " ").replace("&&1", " ").replace("&&2", " ");
	}

	/**
	 * Collects every piece starting with "0", in input order with duplicates kept. Never returns
	 * null; an empty list means none were found.
	 */
	public static ArrayList<String> extractType0Names(String packetStr) {

		ArrayList<String> list = new ArrayList<>();

		if (packetStr == null) return list;
		if (packetStr.contains("&&")) {
			String[] pieces = packetStr.split("&&");
			for (String piece : pieces)
				if (piece.startsWith("0"))
					list.add(piece.substring(1));
		}

		return list;
	}

	public static ArrayList<CategoryItem> getType0Categories() {
		ArrayList<CategoryItem> result = new ArrayList<>();
		// The quoted '0' matches the INTEGER type column through SQLite type affinity.
		String sql = "select * from category where type = '" + 0 + "';";
		Cursor dataset = G.getDatabase().rawQuery(sql, null);
		CategoryItem category;
		while (dataset.moveToNext()) {
			category = new CategoryItem();
			category.categoryId = AppUtils
					.getIntColumn(dataset, "category_id");
			category.name = AppUtils.getStringColumn(dataset, "name");
			result.add(category);
		}
		dataset.close();
		return result;
	}
	public static ArrayList<CategoryItem> getType1Categories() {
		ArrayList<CategoryItem> result = new ArrayList<>();
		String sql = "select * from category where type = '" + 1 + "';";
		Cursor dataset = G.getDatabase().rawQuery(sql, null);
		CategoryItem category;
		while (dataset.moveToNext()) {
			category = new CategoryItem();
			category.categoryId = AppUtils
					.getIntColumn(dataset, "category_id");
			category.name = AppUtils.getStringColumn(dataset, "name");
			result.add(category);
		}
		dataset.close();
		return result;
	}

	public static ArrayList<CategoryItem> getSubcategories() {
		ArrayList<CategoryItem> result = new ArrayList<>();
		String sql = "select * from category where type = '" + 2 + "';";
		Cursor dataset = G.getDatabase().rawQuery(sql, null);
		CategoryItem category;
		while (dataset.moveToNext()) {
			category = new CategoryItem();
			category.categoryId = AppUtils
					.getIntColumn(dataset, "category_id");
			category.name = AppUtils.getStringColumn(dataset, "name");
			// Only this list carries parentId, since only type 2 rows have a parent.
			category.parentId = AppUtils.getIntColumn(dataset, "parent");
			result.add(category);
		}
		dataset.close();
		return result;
	}

	public static ArrayList<CategoryItem> getSubcategoriesOf(int parentId) {
		ArrayList<CategoryItem> result = new ArrayList<>();
		// Restricting to parentId lets categoryExists allow the same subcategory name under
		// different parents.
		String sql = "select * from category where type = '" + 2 + "' AND parent = " + parentId + ";";
		Cursor dataset = G.getDatabase().rawQuery(sql, null);
		CategoryItem category;
		while (dataset.moveToNext()) {
			category = new CategoryItem();
			category.categoryId = AppUtils
					.getIntColumn(dataset, "category_id");
			category.name = AppUtils.getStringColumn(dataset, "name");
			result.add(category);
		}
		dataset.close();
		return result;
	}

	public static int insertCategoryType0(String pname) {
		if (pname != null) pname = pname.replace("'", "''");
		int res = 0;
		// type is fixed at 0 and parent is not set.
		String sql = "INSERT INTO category (name , type) VALUES ( '" + pname + "' , 0)";
		Cursor result = G.getDatabase().rawQuery(sql, null);
		// The result is the first column of the cursor's first row, or 0 when the cursor has no
		// row.
		if (result.moveToFirst()) {
			res = result.getInt(0);
		}
		result.close();
		return res;
	}

	public static int insertCategoryType1(String pname) {
		if (pname != null) pname = pname.replace("'", "''");
		int res = 0;
		String sql = "INSERT INTO category (name , type) VALUES ( '" + pname + "' , 1)";
		Cursor result = G.getDatabase().rawQuery(sql, null);
		if (result.moveToFirst()) {
			res = result.getInt(0);
		}
		result.close();
		return res;
	}

	public static int insertSubcategory(int parentId, String pname) {
		if (pname != null) pname = pname.replace("'", "''");
		int res = 0;
		// parentId is written as quoted text and stored as an integer by the column affinity.
		String sql = "INSERT INTO category (name , parent , type) VALUES ( '" + pname + "' , '" + parentId + "' , 2)";
		Cursor result = G.getDatabase().rawQuery(sql, null);
		if (result.moveToFirst()) {
			res = result.getInt(0);
		}
		result.close();
		return res;
	}

	public static String getCategoryName(long catId) {
		String res = "";
		Cursor cur = G.getDatabase().rawQuery(
				"SELECT name FROM category WHERE category_id = '" + catId + "';", null);
		if (cur.moveToLast())
			res = AppUtils.getStringColumn(cur, "name");
		cur.close();
		return res;
	}

	/**
	 * Matching is an exact, case-sensitive String.equals done in Java over the whole list for that
	 * type. Type 2 names are compared only among the children of parentId, and any type other than
	 * 0, 1 or 2 gives false.
	 */
	public static boolean categoryExists(String name, int parentId, int type) {
		if (type == 1) {
			ArrayList<CategoryItem> type1CategoryList = CategoryDao.getType1Categories();
			for (CategoryItem item : type1CategoryList) {
				if (item.name.equals(name)) return true;
			}
		} else if (type == 2) {
			ArrayList<CategoryItem> type2CategoryList = CategoryDao.getSubcategoriesOf(parentId);
			for (CategoryItem item : type2CategoryList)
				if (item.name.equals(name)) return true;
		} else if (type == 0) {
			ArrayList<CategoryItem> type0CategoryList = CategoryDao.getType0Categories();
			for (CategoryItem item : type0CategoryList) {
				if (item.name.equals(name)) return true;
			}
		}

		return false;
	}

	public static void deleteCategory(int categoryId) {
    	// -1 marks that no row has this id; in that case nothing is deleted.
    	int type = -1;
    	Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM category WHERE category_id = " + categoryId,null);
		if (cursor.moveToFirst()) {
			type = AppUtils
					.getIntColumn(cursor, "type");
		}
		cursor.close();
    	if (type == 1) {
			// Deleting a type 1 row also removes rows whose parent is that id, one level deep.
			String query = "DELETE FROM category WHERE category_id = " + categoryId + " OR parent = " + categoryId;
			G.getDatabase().execSQL(query);
		} else if (type != -1) {
			// Rows of type 0 or 2 are removed alone, with no rows of their own checked.
			String query = "DELETE FROM category WHERE category_id = " + categoryId;
			G.getDatabase().execSQL(query);
		}
	}
}
