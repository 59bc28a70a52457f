package com.solvilio.mobile.barcode.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
* A single result of a DataMan reader decoding operation. 
* <p>Every ReadResult instance contains some decoded data, and some information about 
* decoded barcode. 
*/

public class ReadResult implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int resultID;

	private boolean goodRead;

	private String readString;

	/**
	 * The image is held as PNG bytes rather than a Bitmap so that the result stays Serializable.
	 */
	private byte[] imageData;
	
	private String imageGraphics;

	private String xml;

	private ReaderDevice.Symbology symbology;

	/**
	 * This field is package-private, unlike the others, so package code may set it directly as
	 * well as through setIsGS1.
	 */
	boolean isGS1;
	
	private String parsedText;
	
	private String parsedJSON;

	/**
	 * Only package code creates results, and it fills them through the package-private setters.
	 */
	ReadResult() {
		
	}
	
	/**
	* Gets ID of this ReadResult instance.
    *
	* @return The ID of decode operation that generated this ReadResult instance. 
	*/
	public int getID() {
		return resultID;
	}

	/**
	* Indicates whether some kind of data was read from barcode or not.
	*
	* @return True if some kind of data was read from barcode; false otherwise. 
	*/
	public boolean isGoodRead() {
		return goodRead;
	}

	/**
	 * Gets the decoded bytes as string.
	 * @return Decoded bytes of the barcode represented as string.
	 */
	public String getReadString() {
		return readString;
	}

	/**
	 * Gets the image buffer as a bitmap.
	 * @return the image buffer as a bitmap, or null if it cannot be decoded.
	 */
	public Bitmap getImage() {
		Bitmap bitmap = null;
		try {
			// If no image was set, imageData is null, so reading its length throws inside the try.
			// That case returns null, the same as undecodable bytes.
			bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		} catch (Exception ex) {
		}

		return bitmap;
	}

	/**
	* Gets SVG xml representation of the decoded barcode image.
	* @return SVG xml representation of the decoded barcode image.
	*/
	public String getImageGraphics() {
		return imageGraphics;
	}

	/**
	 * Gets XML representation of the barcode read result.
	 * @return the XML representation of the barcode read result.
	 */
	public String getXml() {
		return xml;
	}

	/**
	 * Gets ReaderDevice.Symbology of the decoded barcode.
	 * @return ReaderDevice.Symbology of the decoded barcode. 
	 */
	public ReaderDevice.Symbology getSymbology() {
		return symbology;
	}

	/**
	 * Gets parsed text results for this symbol.
	 * @return parsed results.
	 */
	public String getParsedText() {
		return parsedText;
	}

	/**
	 * Gets parsed results for this symbol as JSON.
	 * @return parsed results as JSON.
	 */
	public String getParsedJSON() {
		return parsedJSON;
	}

	/**
	* Indicates whether the result has GS1 standard or not.
	*
	* @return  True if the result is compliant with GS1 standard; false otherwise. 
	*/
	public boolean getIsGS1() {
		return isGS1;
	}	

	void setResultID(int resultID) {
		this.resultID = resultID;
	}

	void setReadString(String readString) {
		this.readString = readString;
	}

	void setImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// A null image leaves imageData untouched, so any earlier image is kept. PNG is lossless,
		// so the quality value of 100 has no effect.
		if (image != null) {
			image.compress(Bitmap.CompressFormat.PNG, 100, baos);
			imageData = baos.toByteArray();
		}
	}

	void setImageGraphics(String svg) {
		imageGraphics = svg;
	}

	void setXml(String xml) {
		this.xml = xml;
	}

	void setGoodRead(boolean goodRead) {
		this.goodRead = goodRead;
	}

	void setSymbology(ReaderDevice.Symbology symbology) {
		this.symbology = symbology;
	}

	void setParsedText(String parsedText) {
		this.parsedText = parsedText;
	}

	void setParsedJSON(String parsedJSON) {
		this.parsedJSON = parsedJSON;
	}

	void setIsGS1(boolean isGS1)
	{
		this.isGS1 = isGS1;
	}
}
