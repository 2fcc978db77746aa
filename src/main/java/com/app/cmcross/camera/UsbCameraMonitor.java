/*
 * Empty class with no fields or methods, so nothing here runs.
 */
package com.app.cmcross.camera;

public class UsbCameraMonitor {
}
