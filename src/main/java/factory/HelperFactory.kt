/*
 * Builds framework-backed SQLite open helpers by passing the configuration's context, name,
 * callback and flags straight into the helper's constructor.
 */
package factory

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper

class HelperFactory : SupportSQLiteOpenHelper.Factory
{
	override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper
	{
		// The no-backup and data-loss-recovery flags pass through unchanged, so the caller's
		// configuration alone decides both behaviours.
		return FrameworkSQLiteOpenHelper(configuration.context, configuration.name, configuration.callback, configuration.useNoBackupDirectory, configuration.allowDataLossOnRecovery)
	}
}
