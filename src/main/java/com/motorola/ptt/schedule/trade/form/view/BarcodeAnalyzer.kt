/*
 * CameraX image analyzer that runs each frame through an ML Kit barcode scanner and passes every
 * decoded barcode value to the listener given at construction. Each frame's ImageProxy is closed
 * once, either after the scan task completes (whether it succeeded or failed) or at once when no
 * media image is present. Closing it lets the camera deliver further frames.
 */
package com.motorola.ptt.schedule.trade.form.view

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.motorola.ptt.frameworks.logger.OLog

class BarcodeAnalyzer(private val barcodeListener: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val scanner: BarcodeScanner = BarcodeScanning.getClient()
    
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        
        // When there is no media image, imageProxy is closed right away.
        if (mediaImage != null) {
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            
            scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        for (barcode in barcodes) {
                            // A barcode with no raw value is reported as an empty string rather
                            // than skipped.
                            val value = barcode.rawValue ?: ""
                            barcodeListener.invoke(value)
                        }
                    }
                    .addOnFailureListener { e ->
                        OLog.e("ScanBarcodeActivity", "Failure on analyze image: ${e.message}")
                    }
                    .addOnCompleteListener { imageProxy.close() }
        } else {
            imageProxy.close()
        }
        
    }
}
