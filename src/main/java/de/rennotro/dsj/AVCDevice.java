package de.rennotro.dsj;

/**
 * Marks a graph that drives a tape device through AV/C commands (DSDVCam, DSHDVTape).
 */
public interface AVCDevice {
}
