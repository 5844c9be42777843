/*
 * Common parent that table helpers give their name, key, columns and sync flag.
 */
package app.db;

abstract class BaseTable {
	
	public BaseTable(String table, String primaryKey, String[] columns, int sync) {
		
	}	
			
}
