package com.solvilio.dataman.sdk;

/** The class that holds image data, graphics data and imaging id. */
class GraphicalResult {
  /** Image ID */
  private int id;

  /** Image data */
  private byte[] imageData;

  /** Image graphic results */
  private String imageGraphicsData;

  /** Constructor of class */
  GraphicalResult() {
    // initialize fields
    id = 0;
    // A default instance has no image (null) but an empty graphics string. Callers must check
    // getImageData() for null, while getImageGraphicsData() is non-null unless set to null.
    imageData = null;
    imageGraphicsData = "";
  }

  /**
   * Constructor of class
   *
   * @param _id ID of image
   * @param _imageData Binary data of image
   * @param imageGraphicsData graphic results of image
   */
  GraphicalResult(int _id, byte[] _imageData, String imageGraphicsData) {
    // set fields
    this.id = _id;
    // The array is stored by reference, so later changes to the caller's array show through
    // getImageData().
    this.imageData = _imageData;
    this.imageGraphicsData = imageGraphicsData;
  }

  /**
   * set image ID
   *
   * @param _id ID of image
   * @return The image ID
   */
  public int setID(int _id) {
    // set field and return
    id = _id;
    // Unlike a plain setter, this returns the id it was given.
    return _id;
  }

  /**
   * get image ID
   *
   * @return Image ID
   */
  public int getID() {
    // return field
    return id;
  }

  /**
   * set image data
   *
   * @param _imageData Binary data of image
   */
  public void setImageData(byte[] _imageData) {
    // set field
    imageData = _imageData;
  }

  /**
   * get binary data of image
   *
   * @return Binary image data
   */
  public byte[] getImageData() {
    // return field
    return imageData;
  }

  /**
   * set image graphic results
   *
   * @param _imageGraphicsData graphic results of image
   */
  public void setImageGraphicsData(String _imageGraphicsData) {
    // set field
    imageGraphicsData = _imageGraphicsData;
  }

  /**
   * get image graphics results
   *
   * @return image graphic results
   */
  public String getImageGraphicsData() {
    // return field
    return imageGraphicsData;
  }
}
