package com.ibm.learning.delivery.tracking.applet.scorm.v1p2p2;

import com.ibm.learning.delivery.tracking.applet.TrackingApplet;

/***************************************************************************
 * SCORM 1.2 tracking applet. Its subclasses use only the parameter info
 * and stop that it inherits.
 */
public class Scorm12Applet extends TrackingApplet
{
}
