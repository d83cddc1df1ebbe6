package com.cylalix.device.facade;

/**
 * Content of a sales slip for readers with a printer.
 */
public class SalesSlip {
}
