package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSMediaType;

/**
 * DMOAudioEffect represents the base class for all DirectX Media Object (DMO)
 * representations in dsj that are associated with the audio stream of a 
 * multimedia file.
 */
public class DMOAudioEffect extends DMO{
	DMOAudioEffect(DSFilter filter, long ptr, DSMediaType type){
		super(filter, ptr, type);
	}
}
