/*
 * Runs the Rush ORM reflection-based schema migration unchanged and adds a log line before and
 * after it, so the API log shows when a migration starts and ends.
 */
package com.pelrifen.echoupload.database;

import co.uk.rushorm.core.AnnotationCache;
import co.uk.rushorm.core.Logger;
import co.uk.rushorm.core.Rush;
import co.uk.rushorm.core.RushConfig;
import co.uk.rushorm.core.RushUpgradeManager;
import co.uk.rushorm.core.implementation.ReflectionUpgradeManager;

import com.pelrifen.echoupload.ApplicationContext;

import java.util.List;
import java.util.Map;

public class DatabaseUpgradeManager extends ReflectionUpgradeManager {

    public DatabaseUpgradeManager(Logger logger, RushConfig config) {
        super(logger, config);
    }

    @Override
    public void upgrade(List<Class<? extends Rush>> list, RushUpgradeManager.UpgradeCallback callback, Map<Class<? extends Rush>, AnnotationCache> map) {
        ApplicationContext.ApiLogger.logString("**** Doing Database Migration ***");
        // All migration work is delegated to the parent class; the closing log line is skipped if
        // it throws.
        super.upgrade(list, callback, map);
        ApplicationContext.ApiLogger.logString("**** Database Migration Complete ***");
    }
}
