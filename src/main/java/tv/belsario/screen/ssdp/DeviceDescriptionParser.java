/*
 * Fills a ScreenDevice from a UPnP device-description XML document, working as a SAX handler.
 * startElement and endElement track the current element's name and how deeply device elements
 * nest. characters copies element text into the device only while it is inside the first-level
 * device element. The parser writes straight into the ScreenDevice it was given, so callers read
 * the results from that object, which getDevice also returns. Elements are matched by local name,
 * ignoring case.
 */
package tv.belsario.screen.ssdp;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceDescriptionParser extends DefaultHandler {

        public static String s_tag = DeviceDescriptionParser.class.getSimpleName();

        private ScreenDevice device;

        // 1 inside the root device; embedded devices count deeper and are not read
        int deviceDepth = 0;
        private String currentElement = null;
        // The current element's text so far, as it may arrive in several characters() calls
        private final StringBuilder text = new StringBuilder();
        private String productCap;
        private String dialexDeviceId;
        private String dialexDeviceType;

        /**
         * The three extra values start as UNKNOWN_VALUE, so an element that never appears leaves a
         * known marker instead of null.
         */
        public DeviceDescriptionParser(ScreenDevice service) {
            this.device = service;
            dialexDeviceId = ScreenDevice.UNKNOWN_VALUE;
            dialexDeviceType = ScreenDevice.UNKNOWN_VALUE;
            productCap = ScreenDevice.UNKNOWN_VALUE;
        }
        
        public ScreenDevice getDevice() {
            return device;
        }
        
        @Override
        public void startDocument() {
        }

        @Override
        public void endDocument() {
        }

        @Override
        public void startElement(String namespaceuri, String localName, String qname,
                Attributes attributes) {
            currentElement = localName;
            // Clearing the buffer on each start tag keeps one element's text from running into the
            // next one's.
            text.setLength(0);

            if (currentElement.equalsIgnoreCase("device")) { // Ignore service
                                                             // nodes for
                                                             // Connection
                                                             // Manager et al
                deviceDepth++;
            }
        }

        @Override
        public void endElement(String namespaceuri, String localName, String qname) {
            // This undoes the count from startElement; once the root device closes, depth is back
            // to 0 and no later text is read.
            if (localName.equalsIgnoreCase("device")) { // Ignore service nodes
                                                        // for Connection
                                                        // Manager et al
                deviceDepth--;
            }
            currentElement = null;
        }

        @Override
        public void characters(char ch[], int start, int length) {

            // Only text directly inside the root device counts. A friendlyName inside an embedded
            // device is at depth 2 and is skipped, and so is text after a closing tag, because
            // currentElement is null then.
            if (1 != deviceDepth || null == currentElement) {
                return;
            }

            // Each call appends its chunk and then stores the whole text so far. A value split
            // across calls, such as "Living" then " Room", ends up as "Living Room" in the field.
            String data = text.append(ch, start, length).toString();

            if (currentElement.equalsIgnoreCase("deviceType")) {
                device.deviceType = data;
            } else if (currentElement.equalsIgnoreCase("manufacturer")) {
                device.manufacturer = data;
            } else if (currentElement.equalsIgnoreCase("modelName")) {
                device.modelName = data;
            } else if (currentElement.equalsIgnoreCase("modelNumber")) {
                device.modelNumber = data;
            } else if (currentElement.equalsIgnoreCase("modelDescription")) {
                device.modelDescription = data;
            } else if (currentElement.equalsIgnoreCase("friendlyName")) {
                device.friendlyName = data;
            } else if (currentElement.equalsIgnoreCase("UDN")) {
                device.udn = data;
            } else if (currentElement.equalsIgnoreCase("serialNumber")) {
                device.serialNumber = data;
            } else if (currentElement.equalsIgnoreCase("ProductCap")) {
                productCap = data;
            } else if (currentElement.equalsIgnoreCase("X_DIALEX_DeviceID")) {
                dialexDeviceId = data;
            } else if (currentElement.equalsIgnoreCase("X_DIALEX_DeviceType")) {
                dialexDeviceType = data;
            }
        }
    }
