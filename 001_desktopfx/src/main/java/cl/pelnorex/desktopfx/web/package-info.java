/**
 * Places the types of this package in the service namespace, with qualified elements.
 */
@XmlSchema(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", elementFormDefault = XmlNsForm.QUALIFIED)
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
