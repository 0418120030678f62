/*
 * Copies an integer property's minimum, maximum and default between an editor map and the form's
 * data entity, and checks that they fit together. restore writes the three keys from the map into
 * the entity, and storage reads them back into a new map under the same keys. checkData tests four
 * rules in a fixed order: the minimum is not negative, and the default lies between the minimum
 * and the maximum. The first broken rule stops the check. It returns false and shows a tip on the
 * parent view, unless the check runs on close.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 整型领域属性扩展单据
 */
public class PropertyIntegerPlugin extends PropertyBasePlugin {

    private static final String MIN = "min";

    private static final String MAX = "max";

    private static final String DEFAULT = "default";

    @Override
    protected void restore(Map<String, Object> editor, DynamicObject dataEntity) {
        dataEntity.set(MIN, editor.get(MIN));
        dataEntity.set(MAX, editor.get(MAX));
        dataEntity.set(DEFAULT, editor.get(DEFAULT));
        checkCurrentIsv(null);
    }

    @Override
    protected Map storage() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> map = new HashMap<>(3);
        map.put(MIN, dataEntity.get(MIN));
        map.put(MAX, dataEntity.get(MAX));
        map.put(DEFAULT, dataEntity.get(DEFAULT));
        return map;
    }

    @Override
    protected boolean checkData(boolean isClose) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Integer min = dataEntity.getInt(MIN);
        Integer max = dataEntity.getInt(MAX);
        Integer defaultValue = dataEntity.getInt(DEFAULT);

        // The checks run in this order and the first failure returns at once, so min=5, max=3,
        // default=1 reports only that the minimum exceeds the maximum.
        if (null != min && min < 0) {
            // On close the tip is suppressed but false is still returned, so the caller learns the
            // data is invalid without a message appearing.
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("最小值不能小于零", "PropertyIntegerPlugin_0", "bos-devportal-new-plugin", new Object[0]));
            }
            return false;
        }
        if (null != min && null != max && min > max) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("最小值不能大于最大值。", "PropertyIntegerPlugin_1", "bos-devportal-new-plugin", new Object[0]));
            }
            return false;
        }
        if (null != min && null != defaultValue && defaultValue < min) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("默认值不能小于最小值。", "PropertyIntegerPlugin_2", "bos-devportal-new-plugin", new Object[0]));
            }
            return false;
        }
        if (null != max && null != defaultValue && defaultValue > max) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("默认值不能大于最大值。", "PropertyIntegerPlugin_3", "bos-devportal-new-plugin", new Object[0]));
            }
            return false;
        }
        return true;
    }
}
