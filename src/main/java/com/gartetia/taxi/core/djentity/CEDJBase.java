/*
 * Empty base whose only job is to make its subclasses Serializable.
 */
package com.gartetia.taxi.core.djentity;

import java.io.Serializable;

/**
 * Base of the entities that travel in intents or are kept whole.
 */
public class CEDJBase implements Serializable {

	private static final long serialVersionUID = 3L;

}
