package com.peltevex.mobilegateway.connectivity.request;

import java.io.Serializable;

/**
 * Additional options for print job
 */
public class PrintOutputOptions implements Serializable {
	private Integer copies;
	private Integer duplex;
	private Boolean greyScale;
	private Integer pageFrom;
	private Integer pageTo;

	/**
	 * Every Integer option starts at -1 and greyScale at null, so these values mark an option the
	 * caller never set; 0 and false stay ordinary values.
	 */
	public PrintOutputOptions(){
		this.copies = -1;
		this.duplex = -1;
		this.greyScale = null;
		this.pageFrom = -1;
		this.pageTo = -1;
	}

	/**
	 * The numbers of copies for each page
	 * @return Integer copies
	 */
	public Integer getCopies() {
		return copies;
	}

	/**
	 * Set the numbers of copies for each page
	 * @param copies Integer copies
	 */
	public void setCopies(Integer copies) {
		this.copies = copies;
	}

	/**
	 * Print in duplex mode.
	 * @return Integer duplex
	 */
	public Integer getDuplex() {
		return duplex;
	}

	/**
	 * Print in duplex mode.
	 * @param duplex Integer duplex
	 */
	public void setDuplex(Integer duplex) {
		this.duplex = duplex;
	}

	public Boolean getGreyScale() {
		return greyScale;
	}

	public void setGreyScale(Boolean greyScale) {
		this.greyScale = greyScale;
	}

	public Integer getPageFrom() {
		return pageFrom;
	}

	public void setPageFrom(Integer pageFrom) {
		this.pageFrom = pageFrom;
	}

	public Integer getPageTo() {
		return pageTo;
	}

	public void setPageTo(Integer pageTo) {
		this.pageTo = pageTo;
	}

	@Override
	public String toString() {
		// With %b a null greyScale prints as "false", not "null"; with %d a null Integer prints as
		// "null".
		return String.format("copies=%d, duplex=%d, greyscale=%b, pageFrom=%d, pageTo=%d", copies, duplex, greyScale, pageFrom, pageTo);
	}
}
