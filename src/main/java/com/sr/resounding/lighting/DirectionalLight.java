package com.sr.resounding.lighting;

/**
 * A light from one direction. The scene passes it along to every draw, but no shader uses one yet.
 */
public class DirectionalLight {
}
