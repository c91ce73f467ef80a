// Stand-in for the Kingdee Cosmic platform's kd.bos.service.upgrade.IUpgradeService: an upgrade hook run before the app's upgrade SQL (a do-nothing default).
package kd.bos.service.upgrade;

public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String version, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
