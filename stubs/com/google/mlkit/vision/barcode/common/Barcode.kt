// Stand-in for ML Kit's Barcode (see BarcodeScanning.kt): one decoded code and its raw text.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
