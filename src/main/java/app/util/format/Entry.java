/*
 * Holds one queued event's name, value array and extra text, all starting empty.
 */
package app.util.format;

class Entry {

	public String[] values;
	public String extra;
	public String name;

	Entry() {
		extra = "";
		values = new String[]{};
		name = "";
	}
}
