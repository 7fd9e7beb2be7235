// Stand-in for the host platform's kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The database column, empty for a non-database property. */
    String getAlias();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
