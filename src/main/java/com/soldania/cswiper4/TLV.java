/*
 * Plain holder for one tag-length-value item, with all three parts kept as strings. The fields are
 * public, so the getters and setters are optional access paths.
 */
package com.soldania.cswiper4;

public class TLV {
	
	    public String Tag;
	    public String length;
	    public String values;
		public String getLength() {
			return length;
		}

		public String getTag() {
			return Tag;
		}

		public String getValues() {
			return values;
		}

		public void setLength(String length) {
			this.length = length;
		}
		
		public void setTag(String tag) {
			Tag = tag;
		}
		
		public void setValues(String values) {
			this.values = values;
		}
}
