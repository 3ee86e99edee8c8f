/*
 * JAXB-bound holder of saved state: two shift arrays, a horizon position, a zoom and a
 * translation, with elements in propOrder sequence.
 */
package org.daltenia.horizon;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType( propOrder={"shiftInfosX"
                    ,"shiftInfosY"
                    ,"horizonY"
                    ,"zoom"
                    ,"translateX"
                    ,"translateY"} )
public class PersistentData
{
    public double[] shiftInfosX;
    
    public double[] shiftInfosY;
    
    // These initial values stay when an element is missing.
    public double horizonY = -1.0;
    
    public double zoom = 1.0;
    
    public double translateX = 0.0;
    
    public double translateY = 0.0;
    
}
