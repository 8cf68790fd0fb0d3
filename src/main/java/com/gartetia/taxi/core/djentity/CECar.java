/*
 * Plain serializable holder of a car's name and colour, both empty by default.
 */
package com.gartetia.taxi.core.djentity;

/**
 * Car of an order; CEYZOrderInfo fills it from the order's "car" object.
 */
public class CECar extends CEDJBase {

	private static final long serialVersionUID = 3L;

	public String car_name = "";
	public String color = "";

}
