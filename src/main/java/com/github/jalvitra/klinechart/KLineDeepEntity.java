/*
 * One chart point: value gives its height, num its X-axis label.
 */
package com.github.jalvitra.klinechart;

public class KLineDeepEntity {
    public Float value ;
    public Float num ;

    public Float getValue() {
        return value;
    }
    public Float getNum(){
        return num ;
    }
}
