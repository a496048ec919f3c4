/*
 * Pairs a timestamp with its TemplateDialog. The constructor is private.
 */
package net.raltaren.system;

class TimestampHolder {
	long timestamp;
	final TemplateDialog td;
	private TimestampHolder( TemplateDialog td ) {
		this.td = td;
	}
}
