/*
 * Stand-in for the host's AbstractBeanExport: an exported object, as the host's import reads it.
 */
package com.calrafen.extension.module.bean;

import java.io.Serializable;

public abstract class AbstractBeanExport<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T bean;

    public T getBean() {
        return bean;
    }

    public void setBean(T bean) {
        this.bean = bean;
    }
}
