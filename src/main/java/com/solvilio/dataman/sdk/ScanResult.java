package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

/** The class that holds scanning result data, scanning id and symbology group enum. */
class ScanResult {
  /** Scanning id */
  private int id;

  /** Scanned data */
  private BarcodeScanner.MWResult result;

  /** Symbology group of scanned data */
  private CommonData.SymbologyGroup symbologyGroup;

  /** Constructor of class */
  ScanResult() {
    // initialize fields
    id = 0;
    // A default instance holds a fresh MWResult rather than null. symbologyGroup stays null here.
    result = new BarcodeScanner.MWResult();
  }

  /**
   * Constructor of class
   *
   * @param _id ID of scanned data
   * @param _result Scanned data
   */
  ScanResult(int _id, BarcodeScanner.MWResult _result) {
    // set fields
    this.id = _id;
    // This constructor also leaves symbologyGroup null, so readers of getSymbologyGroup() must
    // handle null.
    this.result = _result;
  }

  /**
   * Constructor of class
   *
   * @param _id ID of scanned data
   * @param _result Scanned data
   * @param _symbologyGroup Symbology group of scanned data
   */
  ScanResult(int _id, BarcodeScanner.MWResult _result, CommonData.SymbologyGroup _symbologyGroup) {
    // set fields
    this.id = _id;
    // The MWResult is stored by reference, so later changes made through the caller's object are
    // visible through getResult().
    this.result = _result;
    this.symbologyGroup = _symbologyGroup;
  }

  /**
   * set scanning ID
   *
   * @param _id scanning ID
   */
  public void setID(int _id) {
    // set field
    id = _id;
  }

  /**
   * get scanning ID
   *
   * @return The scanning ID
   */
  public int getID() {
    // return field
    return id;
  }

  /**
   * set scanned data
   *
   * @param _result scanned data
   */
  public void setResult(BarcodeScanner.MWResult _result) {
    // set field
    result = _result;
  }

  /**
   * get scanned data
   *
   * @return MWResult object
   */
  public BarcodeScanner.MWResult getResult() {
    // return field
    return result;
  }

  /**
   * set symbology group of scanned data
   *
   * @param _symbologyGroup symbology of scanned data
   */
  public void setSymbologyGroup(CommonData.SymbologyGroup _symbologyGroup) {
    // set field
    symbologyGroup = _symbologyGroup;
  }

  /**
   * get symbology group of scanned data
   *
   * @return Symbology group of scanned data
   */
  public CommonData.SymbologyGroup getSymbologyGroup() {
    // return field
    return symbologyGroup;
  }
}
