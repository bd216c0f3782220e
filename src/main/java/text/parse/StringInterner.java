/*
 * Caches strings built from char-array ranges in a 512-slot direct-mapped table, so identical
 * ranges seen repeatedly return one String instance; a different string hashing to an occupied
 * slot replaces its occupant.
 */
package text.parse;

final class StringInterner {
	private final String[] table = new String[512];

	public String intern(char[] str, int off, int len) {
		int hash = 0;
		int start;
		int end = (start = off) + len;
		while(start < end) {
			hash = 31 * hash + str[start++];
		}
		int spread = hash ^ hash >>> 20 ^ hash >>> 12;
		spread = spread ^ spread >>> 7 ^ spread >>> 4;
		// The table length is a power of two, so the mask picks a slot from 0 to 511.
		int slot = spread & this.table.length - 1;
		String cached = this.table[slot];
		if(cached == null || cached.length() != len) {
			this.table[slot] = new String(str, off, len);
			return this.table[slot];
		}
		for(int i = 0; i < len; ++i) {
			if(cached.charAt(i) != str[off + i]) {
				this.table[slot] = new String(str, off, len);
				return this.table[slot];
			}
		}
		return cached;
	}
}
