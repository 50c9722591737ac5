/*
 * Empty JAXB root-element class with no fields or methods.
 */
package de.prinelix.util;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Countries {

} // Countries
