package de.prinelix.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Helpers for the log4j configuration.
 */
public class LogUtils {

    /**
     * sets the level of the root logger
     */
    public static void initLogging( Level level ) {
        // Changes only the root level; loggers that have their own level keep it.
        Configurator.setRootLevel( level );
    } // initLogging

} // LogUtils
