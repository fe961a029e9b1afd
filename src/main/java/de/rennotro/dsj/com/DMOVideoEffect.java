package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSMediaType;

/**
 * DMOVideoEffect represents the base class for all DirectX Media Object (DMO)
 * representations in dsj that are associated with the video stream of a 
 * multimedia file.
 */
public class DMOVideoEffect extends DMO{
	DMOVideoEffect(DSFilter filter, long ptr, DSMediaType type){
		super(filter, ptr, type);
	}
}
