/*
 * Drives the designer sub-page where an entity's business operations are listed in a grid and
 * edited in side tabs. On creation it serializes the entity metadata and caches the Operations
 * list as JSON under "value" in the page cache, then fills the grid from it. Selecting a row
 * copies that operation into the edit fields, the validation, service and permission descriptions,
 * the refresh-field tree and entry, and an embedded parameter-settings form, and keeps a working
 * copy under "op". Saving rebuilds the operation from those controls and writes it back into the
 * cached list. Merging or switching designer tabs turns the cached list and the grid's network
 * flags into property-set actions for Operations and NetworkControl.
 */
package kd.bos.newdevportal.entity.designer.operation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.property.OperationEditPlugin;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.metadata.entity.operation.AuditParameter;
import kd.bos.metadata.entity.operation.CopyEntryParameter;
import kd.bos.metadata.entity.operation.CopyParameter;
import kd.bos.metadata.entity.operation.DelParameter;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.entity.operation.FlowchartParameter;
import kd.bos.metadata.entity.operation.ImportParameter;
import kd.bos.metadata.entity.operation.ImportPreInsFile;
import kd.bos.metadata.entity.operation.JsParameter;
import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.NewEntryParameter;
import kd.bos.metadata.entity.operation.NoneParameter;
import kd.bos.metadata.entity.operation.OpenFormParameter;
import kd.bos.metadata.entity.operation.OperationParameter;
import kd.bos.metadata.entity.operation.PrintParameter;
import kd.bos.metadata.entity.operation.PushAndSaveParameter;
import kd.bos.metadata.entity.operation.SaveParameter;
import kd.bos.metadata.entity.operation.StatusConvertParameter;
import kd.bos.metadata.entity.operation.UnAuditParameter;
import kd.bos.metadata.entity.operation.ValidParameter;
import kd.bos.metadata.extensible.ExtElement;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.newdevportal.designer.DesignerTabReLoadEvent;
import kd.bos.newdevportal.designer.DesignerTabRefreshEvent;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;
import kd.bos.newdevportal.entity.AbstractEntityDesignerSubPagePlugin;

/**
 * Listens to row clicks on the operation grid and to check changes in the field tree, both hooked
 * up in registerListener. The class has no instance fields; all per-page state lives in the page
 * cache as JSON strings, so every constant below is a control key, a cache key or a key inside a
 * serialized metadata map.
 */
public class BusinessOperationsEditPlugin extends AbstractEntityDesignerSubPagePlugin implements RowClickEventListener, TreeNodeCheckListener {

    /**
     * Mixed-case key read from the map returned by the operation-type picker; the lower-case FTYPE
     * below is the edit field that receives it.
     */
    private static final String F_TYPE = "FType";
    /**
     * Mixed-case spelling used for model values and for click matching; F_SERVICE_PLUGIN_1 is the
     * lower-case spelling used for the clear button and visibility.
     */
    private static final String F_SERVICE_PLUGIN = "FServicePlugin";
    private static final String F_PERMISSIONDES = "fpermissiondes";
    private static final String F_SERVICE_DESC = "fservicedesc";
    private static final String FIELD_TREE = "FieldTree";
    private static final String TAB_REFRESH_FIELDS = "tabrefreshfields";
    private static final String F_VALID_RULEDES = "fvalidruledes";
    private static final String F_SERVICE = "fservice";
    private static final String F_SERVICE_PLUGIN_1 = "fserviceplugin";
    private static final String F_SUCCESS_MSG = "fsuccessmsg";
    private static final String FORM_ID = "formId";
    private static final String FTYPE = "ftype";
    private static final String FCODE = "fcode";
    private static final String FNAME = "fname";
    private static final String VALIDATIONS = "Validations";
    private static final String F_VALID_RULE = "FValidRule";
    private static final String OP_BIZ_RULES = "OpBizRules";
    private static final String PERMISSION_ITEM = "PermissionItem";
    private static final String F_PERMISSION = "fpermission";
    private static final String PARAMETER = "Parameter";
    private static final String META_CONTEXT = "MetaContext";
    /**
     * Key inside an operation map that holds the refresh fields, unlike REFRESH_FIELDS_ENTRY,
     * which names the entry grid listing them.
     */
    private static final String REFRESH_FIELDS = "RefreshFields";
    private static final String FIELD_NAME = "fieldname";
    private static final String CHECK_NODES = "checkNodes";
    private static final String VALUE = "value";
    private static final String ITEM_ID = "ItemId";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String TAB_PARA_SETTINGS_PAGE_ID = "TabParaSettings_PageId";
    private static final String OPERATE_PARAM = "OperateParam";
    private static final String META_TYPE = "metaType";
    private static final String REFRESH_FIELDS_ENTRY = "refreshfields";
    private static final String OPERATION_TYPE = "OperationType";
    /**
     * Rule id that on its own passes the push-target check in getOperation, even when no target
     * bill is chosen.
     */
    private static final String ALL_RULE = "@all";
    /**
     * Grid of operations; row positions are used as indexes into the cached operation list (editOp
     * and deleteOperation), so rows and list entries must be added and removed together.
     */
    private static final String ENTRY_KEY = "entryentity";
    private static final String BTN_OK = "btnok";
    private static final String ROW_KEY = "RowKey";
    private static final String OP_CODE = "opcode";
    private static final String OP_NAME = "opname";
    private static final String OP_TYPE = "optype";
    private static final String ENTITY_ID = "entityId";
    private static final String BTN_REMOVE = "btnremove";
    private static final String KEY = "Key";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String KEY_OPERATIONS = "Operations";
    private static final String KEY_NAME = "Name";
    private static final String KEY_ID = "Id";
    private static final String KEY_ITEMS = "Items";
    private static final String KEY_OP = "op";
    private static final String KEY_ENTITY_META = "entitymeta";
    /**
     * Type discriminator written into serialized metadata maps.
     */
    private static final String KEY_TYPE = "_Type_";
    private static final String KEY_CONTEXT_CACHE = "context_cache";
    /**
     * Holds the row index and op code of the last selected operation, read back by refreshSelect
     * when the entity metadata changes.
     */
    private static final String KEY_SELECT_ROW_INFO_CACHE = "selectRowInfoCache";
    private static final String KEY_ROW = "row";
    private static final String KEY_OP_KEY = "opKey";
    /**
     * Row index that afterBindData reselects; set to 0 on creation and updated on each row click.
     */
    private static final String KEY_ROW_CACHE = "rowCache";

    @Override
    public void registerListener(EventObject e) {
        // Click listeners for the description fields that open pickers, the save button and the
        // refresh-field remove button; all are dispatched in click().
        addClickListeners(F_VALID_RULEDES, F_PERMISSIONDES, F_SERVICE_PLUGIN, F_SERVICE_DESC, BTN_OK, BTN_REMOVE);
        String[] toolbar = {"advcontoolbarap"};
        // Toolbar clicks go to itemClick, which handles the new and delete items.
        this.addItemClickListeners(toolbar);
        //注册事件信息到组件上
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        entryGrid.addRowClickListener(this);
        TreeView fieldtree = this.getControl(FIELD_TREE);
        fieldtree.addTreeNodeCheckListener(this);
    }

    /**
     * Loads the entity metadata, by the entityId custom parameter when one is given and otherwise
     * from the designer, and fills three caches that later steps read: value_cache with the
     * Operations JSON of the first item, context_cache with a two-element context list, and a
     * PropertyEvent cached through PropertyEditHelper. afterCreateNewData and refreshSelect call
     * it before reading those caches.
     */
    private void getCustomParams() {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        EntityMetadata entityMetadata;
        if (StringUtils.isNotBlank(entityId)) {
            entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        } else {
            entityMetadata = this.getEntityMetadata();
        }

        // The first item is taken as the main entity; its class simple name selects the element
        // type whose property definitions are searched.
        String elementType = entityMetadata.getItems().get(0).getClass().getSimpleName();
        String modelType = entityMetadata.getModelType();
        DomainModelType type = DomainModelTypeFactory.getDomainModelType(modelType, true);
        List<Property> props = type.getElementType(elementType).getProperties();
        Property operations = null;

        for (Property prop : props) {
            if ("Operations".equals(prop.getPropertyName())) {
                operations = prop;
                break;
            }
        }

        // When the element type declares no Operations property, a RuntimeException is thrown and
        // none of the caches are written.
        if (operations == null) {
            throw new RuntimeException("未找到属性定义");
        } else {
            MetadataSerializer ser = new MetadataSerializer(entityMetadata.getModelType());
            DomainModelBinder binder = (DomainModelBinder) ser.getBinder();
            // Language and inherit flag are set on the binder before the serializeToMap calls
            // below, so both serialized maps use them.
            binder.setLCId(RequestContext.get().getLang().toString());
            binder.setWriteInheritFlag(true);
            Map<String, Object> data = ser.serializeToMap(entityMetadata);
            List<Map<String, Object>> items = (List) data.get("Items");
            // Keyed by Id in a LinkedHashMap, so item order is kept and items sharing an Id
            // collapse into the last one.
            Map<String, Map<String, Object>> itemMaps = new LinkedHashMap(items.size());

            for (Map<String, Object> it : items) {
                itemMaps.put(it.get("Id").toString(), it);
            }

            // The first item is serialized on its own to read its Operations value; when that
            // value is absent, afterCreateNewData falls back to an empty list after parsing the
            // cache.
            Map<String, Object> item = ser.serializeToMap(entityMetadata.getItems().get(0));
            Object value = item.get("Operations");
            String valueStr = SerializationUtils.toJsonString(value);
            this.getPageCache().put("value_cache", valueStr);
            // Context shape relied on elsewhere: index 0 holds the entity item maps
            // (loadOperationEditPage builds the field tree from it, selectPermission reads
            // PermissionItems from its first map), index 1 holds a single form map carrying only
            // its type.
            List<List<Map<String, Object>>> context = new ArrayList(2);
            List<Map<String, Object>> contextEntity = new ArrayList(itemMaps.values());
            List<Map<String, Object>> contextForm = new ArrayList(1);
            Map<String, Object> map = new LinkedHashMap(1);
            // Example: model type "BaseFormModel" gives "BasedataFormAp"; any other value,
            // including null, gives "BillFormAp".
            String apType = "BaseFormModel".equals(modelType) ? "BasedataFormAp" : "BillFormAp";
            map.put("_Type_", apType);
            contextForm.add(map);
            context.add(contextEntity);
            context.add(contextForm);
            String contextStr = SerializationUtils.toJsonString(context);
            this.getPageCache().put("context_cache", contextStr);
            String itemId = entityMetadata.getId();
            Map<String, Object> param = new LinkedHashMap();
            param.put("context", context);
            Map<String, Object> formParams = new LinkedHashMap(3);
            formParams.put("formId", this.getView().getFormShowParameter().getFormId());
            param.put("form", formParams);
            // The event names the entity id, the entitymeta meta type and the Operations property,
            // and carries the context plus the current form id.
            PropertyEvent propertyEvent = new PropertyEvent(this, itemId, "entitymeta", "Operations", param);
            PropertyEditHelper.cachePropEventParam(this.getView(), propertyEvent);
        }
    }

    /**
     * Pushes control metadata {item: {showClearButton: false}} to the client, removing the clear
     * button of the given text field.
     */
    private void deleteTextClearButton(String buttonKey) {
        Map<String, Object> editor = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        editor.put("showClearButton", false);
        item.put("item", editor);
        this.getView().updateControlMetadata(buttonKey, item);
    }

    /**
     * Order matters: getCustomParams must fill value_cache before it is parsed, grid rows must
     * exist before initBusOperationExtensible reads their seq values, and "value" must be written
     * before loadOperationEditPage looks the first operation up through getOps.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void afterCreateNewData(EventObject e) {
        this.deleteTextClearButton(F_VALID_RULEDES);
        this.deleteTextClearButton(F_SERVICE_PLUGIN_1);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The page id is stored as a custom parameter and the show parameter is re-cached so the
        // value survives later requests.
        fsp.setCustomParam("designerPageId", this.getView().getPageId());
        this.getView().cacheFormShowParameter();
        EntityMetadata entityMetadata = this.getEntityMetadata();
        this.getPageCache().put("modelType", entityMetadata.getModelType());
        this.getCustomParams();
        String valueStr = this.getPageCache().get("value_cache");
        List<Map<String, Object>> value = SerializationUtils.fromJsonString(valueStr, List.class);
        // A missing or null Operations value becomes an empty list, which skips row creation and
        // the initial load.
        List<Map<String, Object>> ops = value != null ? value : new ArrayList();
        if (!ops.isEmpty()) {
            IDataModel model = this.getModel();
            // Creates ops.size() rows in one call; rowKeys[i] is the row of the i-th operation, so
            // grid order follows list order.
            int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_KEY, ops.size());
            int i = 0;

            for (Map<String, Object> op : ops) {
                model.setValue(OP_TYPE, op.get(OPERATION_TYPE), rowKeys[i]);
                model.setValue(OP_CODE, op.get(KEY), rowKeys[i]);
                model.setValue(OP_NAME, op.get(KEY_NAME), rowKeys[i]);
                // The index advances only in the last setValue, after all four columns of the row
                // are filled.
                model.setValue(ID, op.get(KEY_ID), rowKeys[i++]);
            }
        }
        // "value" is the working list that getOps, appendOp, editOp and deleteOperation read and
        // rewrite; value_cache keeps the list as loaded.
        this.getPageCache().put("value", SerializationUtils.toJsonString(ops));
        this.initBusOperationExtensible();
        if (!ops.isEmpty()) {
            String key = (String) ops.get(0).get(KEY);
            // The first operation is shown with row 0, matching the rowCache value set just below.
            this.loadOperationEditPage(0, key);
        }
        int rowCache = 0;
        this.getPageCache().put(KEY_ROW_CACHE, String.valueOf(rowCache));
    }

    /**
     * 绑定数据
     */
    @Override
    public void afterBindData(EventObject e) {
        // Network flags are set before the row is reselected so the grid refresh in
        // initMultiOperation happens first.
        this.initMultiOperation();
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        String value = this.getPageCache().get("value");
        List<Map<String, Object>> ops = SerializationUtils.fromJsonString(value, List.class);
        if (!ops.isEmpty()) {
            // rowCache holds the row from creation (0) or from the last row click.
            int row = Integer.parseInt(this.getPageCache().get(KEY_ROW_CACHE));
            entryGrid.selectRows(row);
            // A synthetic row click reloads the side tabs exactly as a user click on that row
            // would.
            this.entryRowClick(new RowClickEvent(entryGrid, row));
        }

    }

    /**
     * 检查是否包含梯形扩展节点数据，如果有则加载扩展数据以及标识。
     */
    @SuppressWarnings("unchecked")
    private void initBusOperationExtensible() {
        // Builds the lock caches that other methods consult to disable or make read-only parts of
        // an operation; nothing is cached unless devType is "2".
        EntityMetadata metadata = this.getEntityMetadata();
        String devType = metadata.getDevType();
        if ("2".equals(devType)) {
            String items = "";
            @SuppressWarnings("rawtypes")
            List<ExtElement> extElements = metadata.getExtElements();
            // Each Operation extension element overwrites items, so when several exist only the
            // last one's items are used.
            for (ExtElement extElement : extElements) {
                if ("Operation".equals(extElement.getType())) {
                    items = SerializationUtils.toJsonString(extElement.getItems());
                }
            }
            // Maps an operation Id to the Ids of its Props; later loops treat these Ids as names
            // of locked parts such as "network", "parameter", "checker", "permission" or
            // "plugin,...".
            Map<String, List<String>> lockOpRelatedMap = new HashMap<>(16);
            if (StringUtils.isNotBlank(items)) {
                List<Map> itemList = SerializationUtils.fromJsonString(items, List.class);
                String key = "";
                for (Map map : itemList) {
                    key = (String) map.get(KEY_ID);
                    List<String> value = new ArrayList<>(10);
                    ((List<Map>) map.get("Props")).forEach(m -> value.add((String) m.get(KEY_ID)));
                    lockOpRelatedMap.put(key, value);
                }
                String lockOpRelated = SerializationUtils.toJsonString(lockOpRelatedMap);
                // Stored so lockDeleteBtn can disable the delete item for any operation that has
                // an entry here.
                this.getPageCache().put("operationsLockInfo", lockOpRelated);
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_KEY);
            String operationId = "";
            String operationType = "";
            int operationRow = -1;
            List<String> lockList = new ArrayList<>(5);
            List<String> parameters = new ArrayList<>(10);
            List<String> checkers = new ArrayList<>(10);
            List<String> permissions = new ArrayList<>(10);
            Map<String, List<String>> pluginsMap = new HashMap<>(16);
            // Each grid row is matched against the lock map by its id column.
            for (DynamicObject operation : entryEntity) {
                operationId = operation.getString(ID);
                // seq is the 1-based row number, so seq - 1 is the zero-based row passed to
                // setEnable; for example seq 3 disables the network cell of row 2.
                operationRow = (Integer) operation.get("seq");
                operationType = operation.getString(OP_TYPE);
                for (Map.Entry<String, List<String>> entry : lockOpRelatedMap.entrySet()) {
                    if (operationId.equals(entry.getKey())) {
                        lockList = entry.getValue();
                        if (lockList.contains("network")) {
                            this.getView().setEnable(Boolean.FALSE, operationRow - 1, new String[]{"network"});
                        }
                        if (lockList.contains("parameter")) {
                            parameters.add(operationId);
                        }
                        if (lockList.contains("checker")) {
                            checkers.add(operationId);
                        }
                        if (lockList.contains("permission")) {
                            permissions.add(operationId);
                        }
                        List<String> plugins = new ArrayList<>(10);
                        for (int i = 0; i < lockList.size(); i++) {
                            String plugin = lockList.get(i);
                            // A lock entry "plugin,abc" is split on the comma and "abc" is
                            // recorded for that operation.
                            if (plugin.startsWith("plugin,")) {
                                plugins.add(plugin.split(",")[1]);
                            }
                        }
                        if (!plugins.isEmpty()) {
                            pluginsMap.put(operationId, plugins);
                        }
                    }
                }
            }
            // Each lock cache is written only when non-empty; readers treat a missing key as no
            // lock.
            if (!parameters.isEmpty()) {
                // showParameterSettings opens the parameter form in VIEW status for operations
                // listed here.
                this.getPageCache().put("busOperationParameter_cache", SerializationUtils.toJsonString(parameters));
            }
            if (!checkers.isEmpty()) {
                // selectValidRules passes isLock true to the rule picker for operations listed
                // here.
                this.getPageCache().put("busOperationChecker_cache", SerializationUtils.toJsonString(checkers));
            }
            if (!permissions.isEmpty()) {
                // updateTabOtherControl disables the permission description field for operations
                // listed here.
                this.getPageCache().put("busOperationPermission_cache", SerializationUtils.toJsonString(permissions));
            }
            if (!pluginsMap.isEmpty()) {
                this.getPageCache().put("busOperationPlugin_cache", SerializationUtils.toJsonString(pluginsMap));
            }
        }
    }

    /**
     * 检查多表操作
     */
    @SuppressWarnings("unchecked")
    private void initMultiOperation() {
        // Ticks the network column of each grid row whose op code matches the operation key of a
        // NetworkControl entry on the main entity; returns without changes when that list is null.
        EntityMetadata metadata = this.getEntityMetadata();
        List<NetCtrlOperation> networkControl = ((MainEntity) metadata.getItems().get(0)).getNetworkControl();
        if (networkControl == null) {
            return;
        }
        List<String> multiOperations = new ArrayList<>(networkControl.size());
        networkControl.forEach(net -> multiOperations.add(net.getOperationKey()));
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_KEY);
        for (DynamicObject entry : entryEntity) {
            String opCode = entry.getString(OP_CODE);
            // The match is on the grid's op code, not the operation type or id.
            if (multiOperations.contains(opCode)) {
                int row = entry.getInt("seq");
                // seq - 1 converts the 1-based sequence to the zero-based row index.
                this.getModel().setValue("network", true, row - 1);
            }
        }
        // Refreshes the grid so the ticked flags appear on the client.
        this.getView().updateView(ENTRY_KEY);
    }

    /**
     * 点击表格行事件，绑定右侧面板数据
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The op code is read from the model's current row rather than by evt row, so it matches
        // the clicked row only when that row is current; afterBindData selects the row before
        // calling in.
        int row = evt.getRow();
        String opKey = (String) this.getModel().getValue(OP_CODE);
        Map<String, Object> selectRowInfo = new HashMap<>(2);
        selectRowInfo.put(KEY_ROW, row);
        selectRowInfo.put(KEY_OP_KEY, opKey);
        // Kept for refreshSelect, which restores the same selection after the entity metadata
        // changes.
        this.getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));
        this.loadOperationEditPage(row, opKey);
        this.getPageCache().put(KEY_ROW_CACHE, String.valueOf(row));
        // Clearing isNew ends new-operation mode, so the next save edits the selected operation
        // instead of appending one.
        this.getPageCache().remove("isNew");
        // The delete toolbar item follows the lock state of the operation id in the current row.
        this.lockDeleteBtn((String) this.getModel().getValue(ID));

    }

    /**
     * Disables the delete toolbar item when the operation id has an entry in operationsLockInfo,
     * otherwise enables it; with no lock cache the item is enabled.
     */
    private void lockDeleteBtn(String opId) {
        String operationsLockInfo = this.getPageCache().get("operationsLockInfo");
        Map<String, List<String>> lockOpRelatedMap = new HashMap<>(16);
        if (StringUtils.isNotBlank(operationsLockInfo)) {
            lockOpRelatedMap = SerializationUtils.fromJsonString(operationsLockInfo, Map.class);
        }
        if (lockOpRelatedMap.containsKey(opId)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"delete"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"delete"});
        }
    }

    /**
     * 加载具体某个操作的选项卡数据内容：操作属性\后台服务\字段刷新\参数设置
     *
     * @param rowKey
     * @param opKey
     */
    @SuppressWarnings("unchecked")
    private void loadOperationEditPage(int rowKey, String opKey) {
        // getCurrentOp returns the first operation whose Key matches ignoring case, or a new empty
        // map, so op is non-null; with the "" key used after the last operation is deleted it gets
        // an empty map carrying only RowKey.
        Map<String, Object> op = this.getCurrentOp(opKey);
        op.put(ROW_KEY, rowKey);
        if (op != null) {
            IDataModel model = this.getModel();
            model.setValue(FTYPE, op.get(OPERATION_TYPE));
            model.setValue(FCODE, op.get(KEY));
            model.setValue(FNAME, op.get(KEY_NAME));
            // Fills the validation, service, permission, plugin, message and flag controls from
            // the cached copy of the same operation.
            updateTabOtherControl(opKey);
            // A rowKey of -1 comes from deleteOperation when the list becomes empty; the embedded
            // parameter form is then closed instead of reopened.
            if (rowKey != -1) {
                showParameterSettings(op.get(OPERATION_TYPE), op.get(PARAMETER), (String) op.get(KEY_ID));
            } else {
                closeParameterSettings();
            }

        } else {
            op = new HashMap<>();
            op.put(KEY_TYPE, "Operation");
        }

        // The field tree is rebuilt from the entity context on each load, so context_cache must
        // already be filled by getCustomParams.
        String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);
        List<Map<String, Object>> billContext = context.get(0);
        Map<String, Object> fieldTree = EntityMetadataUtil.getBillFieldTree(billContext);
        TreeNode root = TreeNode.Parse("", fieldTree, KEY_ID, KEY_NAME, KEY_ITEMS);
        TreeView tree = this.getView().getControl(FIELD_TREE);
        tree.addNode(root);
        // The tree is cached as JSON because treeNodeCheck needs to look nodes up on later
        // requests.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
        List<TreeNode> checkNodes = new ArrayList<>();
        List<String> checkNodeIds = new ArrayList<>();
        // Refresh fields are restored only when the operation holds them as a list.
        if (op.containsKey(REFRESH_FIELDS) && op.get(REFRESH_FIELDS) instanceof List) {
            List<Map<String, Object>> fieldIds = (List<Map<String, Object>>) op.get(REFRESH_FIELDS);
            IDataModel model = this.getModel();
            // Existing refresh-field rows are cleared before the operation's own fields are added.
            model.deleteEntryData("refreshFields");
            for (Map<String, Object> fieldId : fieldIds) {
                TreeNode node = root.getTreeNode((String) fieldId.get(KEY_ID), 16);
                // Only leaf nodes are checked and listed; ids not found in the tree are dropped.
                if (node != null && node.getChildren() == null) {
                    checkNodes.add(node);
                    checkNodeIds.add(node.getId());
                    int rowindex = model.createNewEntryRow("refreshFields");
                    model.setValue(FIELD_NAME, node.getId(), rowindex);
                    model.setValue("displayname", node.getText(), rowindex);
                }
            }
            tree.checkNodes(checkNodes);
        }
        // This list is the baseline treeNodeCheck diffs against to find which nodes were added or
        // removed.
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));
        // The op map, including RowKey, becomes the working copy that getOperation starts from on
        // save and that the picker callbacks update.
        this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
        this.setVisible();
    }

    /**
     * 加载操作的校验、后台插件、删除/撤销操作提示信息、成功提示信息等表单内容
     *
     * @param opKey
     */
    @SuppressWarnings("unchecked")
    private void updateTabOtherControl(String opKey) {
        // Looks the operation up again by its key and copies its settings into the side-tab
        // controls.
        Map<String, Object> op = this.getCurrentOp(opKey);
        Object validations = op.get(VALIDATIONS);
        // A blank Validations value becomes an empty list, so FValidRule receives "[]" rather than
        // null.
        List<Map<String, Object>> fvalidRuleList = StringUtils.isBlank(validations) ? new ArrayList<>() : (List<Map<String, Object>>) validations;
        this.getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(fvalidRuleList));
        this.setFValidRuleDes(fvalidRuleList);
        Object opBizRules = op.get(OP_BIZ_RULES);
        if (opBizRules != null) {
            // A JSON round trip turns the stored rules into a list of maps for setFServiceDes.
            String opBizRulesStr = SerializationUtils.toJsonString(opBizRules);
            List<Map<String, Object>> rules = SerializationUtils.fromJsonString(opBizRulesStr, List.class);
            this.getModel().setValue(F_SERVICE, opBizRulesStr);
            this.setFServiceDes(rules);
        }
        // A blank PermissionItem becomes an empty map; setFPermissiondes then writes an empty
        // description.
        Map<String, Object> permission = StringUtils.isBlank(op.get(PERMISSION_ITEM)) ? new HashMap<>() : (Map<String, Object>) op.get(PERMISSION_ITEM);
        this.getModel().setValue(F_PERMISSION, SerializationUtils.toJsonString(permission != null ? permission : new HashMap<>()));
        this.setFPermissiondes(permission);
        String permissionCache = this.getPageCache().get("busOperationPermission_cache");
        List<String> list = new ArrayList<>(10);
        if (StringUtils.isNotBlank(permissionCache)) {
            list = SerializationUtils.fromJsonString(permissionCache, List.class);
        }
        // The lock check uses the id column of the model's current row, not the id of the op map.
        if (list.contains(this.getModel().getValue(ID))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{F_PERMISSIONDES});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{F_PERMISSIONDES});
        }
        Object plugins = op.get("Plugins");
        // Missing plugins are stored as "[]" so selectServicePlugins and getOperation can parse
        // the field.
        this.getModel().setValue(F_SERVICE_PLUGIN, SerializationUtils.toJsonString(plugins != null ? plugins : new ArrayList<>()));
        this.getModel().setValue("FConfirmMsg", op.get("ConfirmMsg"));
        this.getModel().setValue("FSuccessMsg", op.get("SuccessMsg"));
        this.getModel().setValue("FLogEnable", op.get("LogEnable"));
        this.getModel().setValue("FOpMessageEnable", op.get("OpMessageEnable"));
    }

    /**
     * 清除操作的校验、后台插件、删除/撤销操作提示信息、成功提示信息等表单内容
     */
    private void clearOtherTagContent() {
        // All clears run in init mode so the blanked description fields do not reach
        // propertyChanged, which would otherwise strip Validations and PermissionItem from the
        // cached op.
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue(F_VALID_RULEDES, null);
        model.setValue(F_VALID_RULE, null);
        model.setValue(F_SERVICE_DESC, null);
        model.setValue(F_SERVICE, null);
        model.setValue(F_PERMISSIONDES, null);
        model.setValue(F_PERMISSION, null);
        model.setValue(F_SERVICE_PLUGIN_1, null);
        model.setValue("fconfirmmsg", null);
        model.setValue(F_SUCCESS_MSG, null);
        model.setValue("flogenable", false);
        model.setValue("fopmessageenable", false);
        model.endInit();
        // A newly chosen operation has no lock, so the permission description is enabled again.
        this.getView().setEnable(Boolean.TRUE, new String[]{"fpermissiondes"});
        // Refreshes the tab container that holds these controls so the cleared values show.
        this.getView().updateView("tabothercontrol");
    }

    /**
     * 单据校验规则描述
     */
    @SuppressWarnings("rawtypes")
    public void setFValidRuleDes(List<Map<String, Object>> fvalidRuleList) {

        // Joins the Description of each rule with ", "; for example descriptions "A" and "B" give
        // "A, B". The separator depends on the text built so far, so descriptions "" and "B" give
        // "B" with no leading comma.
        if (!StringUtils.isBlank(fvalidRuleList)) {
            String fvalidruledes = "";
            StringBuilder bld = new StringBuilder();
            for (Map<String, Object> map : fvalidRuleList) {
                String des = map.get("Description") == null ? "" : (String) map.get("Description");
                bld.append(StringUtils.isBlank(fvalidruledes) ? des : ", " + des);
                fvalidruledes = bld.toString();
            }
            // Written in init mode so propertyChanged does not treat the new description as a user
            // edit.
            this.getModel().beginInit();
            this.getModel().setValue(F_VALID_RULEDES, fvalidruledes);
            this.getModel().endInit();
            this.getView().updateView(F_VALID_RULEDES);
        }
    }

    @SuppressWarnings("rawtypes")
    public void setFServiceDes(List<Map<String, Object>> fserviceList) {
        if (!StringUtils.isBlank(fserviceList)) {
            String val = "";
            StringBuilder bld = new StringBuilder();
            for (Map<String, Object> element : fserviceList) {
                String des = element.get(KEY_NAME) == null ? "" : element.get(KEY_NAME).toString();
                bld.append(StringUtils.isBlank(val) ? des : ", " + des);
                val = bld.toString();
            }
            // Set outside init mode; propertyChanged does not react to this field.
            this.getModel().setValue(F_SERVICE_DESC, val);
        }
    }

    public void setFPermissiondes(Map<String, Object> permission) {
        // Runs in init mode, so an empty description written here does not trigger the clearing
        // branch in propertyChanged.
        this.getModel().beginInit();
        if (permission != null && permission.containsKey(ITEM_ID)) {
            List<String> permissionIds = new ArrayList<>();
            permissionIds.add((String) permission.get(ITEM_ID));
            // The name is looked up in perm_permitem by the ItemId; when nothing is found,
            // get(NAME) yields null and the field is set to null.
            Map<String, String> permissionMap = this.getPermItemsByIds(permissionIds);
            getModel().setValue(F_PERMISSIONDES, permissionMap.get(NAME));
        } else {
            getModel().setValue(F_PERMISSIONDES, "");
        }
        this.getModel().endInit();
        this.getView().updateView(F_PERMISSIONDES);
    }

    /**
     * 显示具体操作的参数设置，一般为标准表单，通过标准表单plugin获取参数。
     *
     * @param opType
     * @param parameter
     * @param opId
     */
    private void showParameterSettings(Object opType, Object parameter, String opId) {
        // Any previously embedded form is closed first, so at most one parameter form sits in the
        // container and its page id is the one cached.
        this.closeParameterSettings();
        // Fallback form used when the operation type is unknown or defines no setting form.
        String formid = "ide_nonepara";
        OperationType operationType = OperationTypeCache.LoadSingle(opType.toString());
        if (operationType != null && StringUtils.isNotBlank(operationType.getSettingFormId())) {
            formid = operationType.getSettingFormId();
        }

        if (formid != null) {
            String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
            List<List<Map<String, Object>>> formContext = SerializationUtils.fromJsonString(contextCache, List.class);
            FormShowParameter paraSettings = new FormShowParameter();
            // The form opens inside the TabParaSettings container rather than as a dialog.
            paraSettings.getOpenStyle().setShowType(ShowType.InContainer);
            paraSettings.getOpenStyle().setTargetKey("TabParaSettings");
            paraSettings.setFormId(formid);
            paraSettings.setCustomParam(META_CONTEXT, formContext);
            paraSettings.setCustomParam(PARAMETER, parameter);
            paraSettings.setCustomParam("OpType", opType);
            String parameterCache = this.getPageCache().get("busOperationParameter_cache");
            if (StringUtils.isNotBlank(parameterCache)) {
                @SuppressWarnings("unchecked")
                List<String> list = SerializationUtils.fromJsonString(parameterCache, List.class);
                // Operations whose parameter part is locked open the form in VIEW status.
                if (list != null && list.contains(opId)) {
                    paraSettings.setStatus(OperationStatus.VIEW);
                }
            }
            this.getView().showForm(paraSettings);
            // createOperationParameter reads this page id to pull the entered values from the
            // form's model on save.
            this.getPageCache().put(TAB_PARA_SETTINGS_PAGE_ID, paraSettings.getPageId());
        }
    }

    /**
     * 关闭参数选项卡所显示的标准表单
     */
    private void closeParameterSettings() {
        // Does nothing when no parameter form is recorded.
        String pageId = this.getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
        if (pageId != null) {
            IFormView view = this.getView().getView(pageId);
            view.close();
            // Sends the view's pending actions, including the close, to the client.
            this.getView().sendFormAction(view);
            // With the page id removed, createOperationParameter returns a NoneParameter until
            // another form is shown.
            this.getPageCache().remove(TAB_PARA_SETTINGS_PAGE_ID);
        }
    }

    /**
     * 通过相关权限动作主键id，获取相关数据
     *
     * @param ids
     * @return
     */
    private Map<String, String> getPermItemsByIds(List<String> ids) {
        // Loads permission items from the cache by id and returns their name under the single key
        // "name"; with several ids only one name is kept, so callers pass one id. An empty or null
        // id list returns an empty map.
        Map<String, String> permItems = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return permItems;
        }
        Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(ids.toArray(), EntityMetadataCache.getDataEntityType("perm_permitem"));
        for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            permItems.put(NAME, dynamicObject.get(NAME).toString());
        }
        return permItems;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getCurrentOp(String key) {
        List<Map<String, Object>> ops = this.getOps();
        for (Map<String, Object> op : ops) {
            if (key.equalsIgnoreCase((String) op.get(KEY))) {
                return op;
            }
        }
        return new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getOps() {
        // Parses the "value" cache on each call, so changes to the returned list last only when
        // written back under "value", as appendOp, editOp and deleteOperation do.
        return SerializationUtils.fromJsonStringToList(this.getPageCache().get("value"), Map.class);
    }

    /**
     * 工具栏点击事件，增加或删除实体操作。
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Lower-casing with a fixed locale lets item keys in any case match "new" and "delete".
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "new":
                this.addOperation();
                break;
            case "delete":
                this.deleteOperation();
                break;
            default:
                break;
        }
    }

    /**
     * 工具栏添加操作按钮单击事件实现，显示操作类型选择页面
     */
    private void addOperation() {
        // Opens the operation-type picker as a modal; its returned map is handled in
        // closedCallBack under "selectOperateType".
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_operationtypeselect");
        parameter.setCustomParam(ENTITY_ID, this.getView().getFormShowParameter().getCustomParam(ENTITY_ID));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectOperateType"));
        this.getView().showForm(parameter);
    }

    /**
     * 工具栏删除操作按钮单击事件实现，删除当前选中的操作
     */
    @SuppressWarnings("unchecked")
    private void deleteOperation() {
        AbstractGrid grid = this.getView().getControl(ENTRY_KEY);
        // A negative focus row means nothing is selected and only a tip is shown.
        int rowIndex = grid.getEntryState().getFocusRow();
        if (rowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作。", "BusinessOperationsEditPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else {
            // The op code of the focused row identifies the list entry, compared ignoring case.
            String opKey = (String) this.getModel().getValue(OP_CODE, rowIndex);
            List<Map<String, Object>> ops = this.getOps();
            for (int i = 0; i < ops.size(); i++) {
                Map<String, Object> item = ops.get(i);
                if (opKey.equalsIgnoreCase((String) item.get(KEY))) {
                    // The list entry and grid row are removed together, keeping list index and
                    // grid row aligned.
                    ops.remove(i);
                    this.getPageCache().put("value", SerializationUtils.toJsonString(ops));
                    this.getModel().deleteEntryRow(ENTRY_KEY, rowIndex);
                    if (ops.isEmpty()) {
                        // With no operations left the side tabs are cleared through the -1 row
                        // signal.
                        this.loadOperationEditPage(-1, "");
                        return;
                    }
                    // The operation above is selected next; for example deleting row 2 loads list
                    // entry 1 into row 1. This relies on the list index i matching the grid row.
                    if (rowIndex != 0) {
                        String upOpKey = (String) ops.get(i - 1).get(KEY);
                        this.loadOperationEditPage(rowIndex - 1, upOpKey);
                        Map<String, Object> selectRowInfo = new HashMap<>(2);
                        selectRowInfo.put(KEY_ROW, rowIndex - 1);
                        selectRowInfo.put(KEY_OP_KEY, upOpKey);
                        this.getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));
                    } else {
                        // When the first row was deleted, the new first row is selected and
                        // loaded.
                        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
                        entryGrid.selectRows(0);
                        String upOpKey = (String) ops.get(0).get(KEY);
                        this.loadOperationEditPage(0, upOpKey);
                        Map<String, Object> selectRowInfo = new HashMap<>(2);
                        selectRowInfo.put(KEY_ROW, 0);
                        selectRowInfo.put(KEY_OP_KEY, upOpKey);
                        this.getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));
                    }
                    break;
                }
            }
        }
    }

    /**
     * 组件点击事件实现，包括保存操作，配置校验，业务规则，插件，权限及选中字段刷新
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key, compared ignoring case.
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            this.saveOperationEdit();
        } else if (F_VALID_RULEDES.equalsIgnoreCase(key)) {
            this.selectValidRules();
        } else if (F_PERMISSIONDES.equalsIgnoreCase(key)) {
            this.selectPermission();
        } else if (F_SERVICE_PLUGIN.equalsIgnoreCase(key)) {
            this.selectServicePlugins();
        } else if (BTN_REMOVE.equalsIgnoreCase(key)) {
            this.removeRefreshFields();
        } else if (F_SERVICE_DESC.equalsIgnoreCase(key)) {
            this.selectService();
        }
    }

    /**
     * 子窗口回调页面处理，选择具体某个操作时，添加操作为子页面
     * 配置插件、错误校验、业务规则。
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Null return data means the child form was closed without a result, so nothing changes.
        if (evt.getReturnData() == null) {
            return;
        }
        String actionId = evt.getActionId();
        if ("selectOperateType".equalsIgnoreCase(actionId)) {
            // The picker's map becomes the working op; if it carries an Id, getOperation keeps
            // that Id instead of generating one.
            Map<String, Object> op = (Map<String, Object>) evt.getReturnData();
            this.getModel().setValue(FTYPE, op.get(F_TYPE));
            this.getModel().setValue(FCODE, op.get("FCode"));
            this.getModel().setValue(FNAME, op.get("FName"));
            this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
            // The parameter form is opened with no existing parameter for the newly chosen type.
            this.showParameterSettings(op.get(F_TYPE), null, (String) op.get("Id"));
            this.setVisible();
            this.clearOtherTagContent();
            // Marks new-operation mode so saveOperationEdit appends a row instead of editing the
            // focused one.
            this.getPageCache().put("isNew", "isNewOperation");
        } else if ("selectServicePlugins".equalsIgnoreCase(actionId)) {
            Map<String, Object> ret = (Map<String, Object>) evt.getReturnData();
            // The picker returns its selection under "value"; only the field is updated here, and
            // getOperation reads it on save.
            List<Map<String, Object>> plugins = (List<Map<String, Object>>) ret.get(VALUE);
            this.getModel().setValue(F_SERVICE_PLUGIN, SerializationUtils.toJsonString(plugins));
        } else if ("setValidRules".equalsIgnoreCase(actionId)) {
            // Validation rules are stored both in the hidden field and in the working op.
            Map<String, Object> op = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_OP), Map.class);
            this.getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(evt.getReturnData()));
            this.setFValidRuleDes(StringUtils.isBlank(evt.getReturnData()) ? new ArrayList<>() : (List<Map<String, Object>>) evt.getReturnData());
            op.put("Validations", evt.getReturnData());
            this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
        } else if ("selectPermitems".equals(actionId)) {
            Map<String, Object> op = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_OP), Map.class);
            if (!op.containsKey(PERMISSION_ITEM) || op.get(PERMISSION_ITEM) == null || !(op.get(PERMISSION_ITEM) instanceof Map)) {
                op.put(PERMISSION_ITEM, new HashMap<>());
            }
            // The permission picker returns the chosen item under "value"; its ItemId is also
            // copied to PermissionItemId in the op.
            Map<String, Object> permitems = (Map<String, Object>) evt.getReturnData();
            Map<String, Object> listPermitems = (Map<String, Object>) permitems.get(VALUE);
            this.setFPermissiondes(listPermitems);
            this.getModel().setValue(F_PERMISSION, SerializationUtils.toJsonString(listPermitems));
            op.put(PERMISSION_ITEM, listPermitems);
            Object itemId = listPermitems.get(ITEM_ID);
            op.put("PermissionItemId", itemId);
            this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
        } else if ("operationService".equals(actionId)) {
            // The chosen service rules are stored as OpBizRules in the working op and shown as a
            // description.
            Map<String, Object> op = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_OP), Map.class);
            op.put(OP_BIZ_RULES, evt.getReturnData());
            this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
            this.setFServiceDes((List<Map<String, Object>>) evt.getReturnData());
            this.getModel().setValue(F_SERVICE, SerializationUtils.toJsonString(evt.getReturnData()));
        }
    }

    /**
     * 新增操作，将操作添加到缓存中。
     * @param op
     */
    private void appendOp(Map<String, Object> op) {
        // Appends at the end of the cached list, matching the new grid row created at the end by
        // saveOperationEdit.
        List<Map<String, Object>> ops = this.getOps();
        ops.add(op);
        this.getPageCache().put("value", SerializationUtils.toJsonString(ops));
    }

    /**
     * 保存当前编辑的操作，新增或更新左侧表格及缓存中的操作数据。
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void saveOperationEdit() {
        // A blank type means no operation has been added or loaded, so only a tip is shown.
        String opType = (String) this.getModel().getValue(FTYPE);
        if (StringUtils.isBlank(opType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先新增操作。", "BusinessOperationsEditPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        } else {
            List<Map<String, Object>> ops = this.getOps();
            // getOperation returns null after it has shown the push-target error, so the save
            // stops quietly here.
            Map<String, Object> data = this.getOperation();
            if (data == null) {
                return;
            }
            if (ops != null) {
                for (Map<String, Object> op : ops) {
                    // Rejects a Key already used by an operation with a different Id; for example
                    // editing Id A with code "save" while Id B uses "save" fails. This comparison
                    // is case-sensitive, unlike getCurrentOp.
                    if (op.get(KEY).equals(data.get(KEY)) && !op.get(KEY_ID).equals(data.get(KEY_ID))) {
                        this.getView().showTipNotification(ResManager.loadKDString("操作编码已存在，请修改。", "BusinessOperationsEditPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                        return;
                    }
                }
            }
            String isNew = this.getPageCache().get("isNew");
            int rowIndex = 0;
            EntryGrid entryGrid = this.getControl(ENTRY_KEY);
            // Edit mode replaces the cached operation by Id; new mode adds a grid row and appends
            // to the list.
            if (ops != null && !"isNewOperation".equals(isNew)) {
                // 移除相同类型的操作元数据
                ops.removeIf(e -> e.get(KEY).equals(opType));
                this.editOp(data);
                // The focused row is reloaded after the save.
                rowIndex = entryGrid.getEntryState().getFocusRow();
            } else {
                // 创建新的操作元数据
                rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
                this.getModel().setValue(OP_TYPE, data.get(OPERATION_TYPE), rowIndex);
                this.getModel().setValue(OP_CODE, data.get(KEY), rowIndex);
                this.getModel().setValue(OP_NAME, data.get(KEY_NAME), rowIndex);
                this.getModel().setValue(ID, data.get(KEY_ID), rowIndex);
                entryGrid.selectRows(rowIndex);
                // 锁定删除按钮
                lockDeleteBtn((String) this.getModel().getValue(ID));
                Map<String, Object> selectRowInfo = new HashMap<>(2);
                selectRowInfo.put(KEY_ROW, rowIndex);
                selectRowInfo.put(KEY_OP_KEY, data.get(KEY));
                this.getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));
                this.appendOp(data);
            }

            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("操作：“%s”保存成功。", "BusinessOperationsEditPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), data.get(KEY_NAME)));
            this.getPageCache().remove("isNew");
            // A synthetic row click reloads the side tabs from the saved data and also clears
            // isNew.
            this.entryRowClick(new RowClickEvent(entryGrid, rowIndex));
        }
    }

    /**
     * 编辑操作，将修改后的的操作数据保存到缓存中
     * @param opEdit
     */
    @SuppressWarnings("unchecked")
    private void editOp(Map<String, Object> opEdit) {
        // Finds the operation by Id and replaces it; the same index is used as the grid row for
        // the code and name columns, relying on list and grid order matching. With no match
        // nothing is written.
        List<Map<String, Object>> ops = this.getOps();
        int i = 0, index = -1;
        for (Map<String, Object> op : ops) {
            if (opEdit.get(KEY_ID).equals(op.get(KEY_ID))) {
                index = i;
                break;
            }
            i++;
        }
        if (index >= 0) {
            ops.set(index, opEdit);
            this.getModel().setValue(OP_CODE, this.getModel().getValue(FCODE), index);
            this.getModel().setValue(OP_NAME, this.getModel().getValue(FNAME), index);
            this.getPageCache().put("value", SerializationUtils.toJsonString(ops));
        }
    }

    /**
     * 获取配置的相关选项信息，包括基础信息、校验相关、插件服务及数据刷新相关。
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getOperation() {
        // Starts from the working op so keys set elsewhere, such as RowKey or PermissionItemId,
        // carry over into the saved map.
        Map<String, Object> op = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_OP), Map.class);
        String opType = (String) this.getModel().getValue(FTYPE);
        IDataModel model = this.getModel();
        op.put(OPERATION_TYPE, opType);
        // A new operation with no Id gets a fresh Uuid16.
        if (!op.containsKey(KEY_ID)) {
            op.put(KEY_ID, Uuid16.create().toString());
        }
        op.put(KEY, model.getValue(FCODE));
        op.put(KEY_NAME, model.getValue(FNAME));
        Object plugins = model.getValue("FServicePlugin");
        // The plugin field holds JSON; blank becomes an empty list.
        op.put("Plugins", StringUtils.isBlank(plugins) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));
        Object confirmMsg = model.getValue("FConfirmMsg");
        op.put("ConfirmMsg", confirmMsg == null ? "" : confirmMsg.toString());
        Object successMsg = model.getValue("FSuccessMsg");
        op.put("SuccessMsg", successMsg == null ? "" : successMsg.toString());
        Object logEnable = model.getValue("FLogEnable");
        // The flag fields are cast to Boolean; null becomes false.
        op.put("LogEnable", logEnable == null ? Boolean.FALSE : (Boolean) logEnable);
        Object opMsg = model.getValue("FOpMessageEnable");
        op.put("OpMessageEnable", opMsg == null ? Boolean.FALSE : (Boolean) opMsg);
        // Built from the embedded parameter form; may throw KDBizException for plugin-backed
        // types.
        OperationParameter parameter = this.createOperationParameter(opType);
        if (parameter instanceof PushAndSaveParameter) {
            String targetBill = ((PushAndSaveParameter) parameter).getTargetBill();
            String ruleId = ((PushAndSaveParameter) parameter).getRuleId();
            // && binds tighter than ||, so this passes when both targetBill and ruleId are
            // non-empty, or when ruleId is "@all"; for example an empty targetBill with ruleId
            // "@all" passes, while "x" with an empty ruleId fails.
            if (!StringUtils.isEmpty(targetBill) && !StringUtils.isEmpty(ruleId) || ALL_RULE.equals(ruleId)) {
                // do nothing.
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择下推目标单和转换规则。", "BusinessOperationsEditPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                return null;
            }
        }
        List<IDataEntityType> dts = new ArrayList<>(10);
        // The parameter object is serialized to a plain map with a fresh ListDcxmlBinder.
        op.put(PARAMETER, new DcJsonSerializer(new ListDcxmlBinder(false, dts)).serializeToMap(parameter, null));
        Object validations = model.getValue(F_VALID_RULE);
        op.put(VALIDATIONS, StringUtils.isBlank(validations) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(validations.toString(), Map.class));
        Object permission = model.getValue(F_PERMISSION);
        op.put(PERMISSION_ITEM, StringUtils.isBlank(permission) ? new HashMap<>() : SerializationUtils.fromJsonString(permission.toString(), Map.class));
        TreeView treeView = this.getView().getControl(FIELD_TREE);
        // Refresh fields come from the tree's checked ids, not from the refresh-field entry rows.
        List<String> selNodeIds = treeView.getTreeState().getCheckedNodeIds();
        List<FieldId> selFields = new ArrayList<>(10);
        for (String id : selNodeIds) {
            selFields.add(new FieldId(id));
        }
        OperationEditPlugin.FieldIdListSerializer refreshFieldsJson = new OperationEditPlugin.FieldIdListSerializer();
        refreshFieldsJson.setItems(selFields);
        // The id list is wrapped so the serializer emits an Items list; a null result becomes an
        // empty list.
        Object items = new DcJsonSerializer(new ListDcxmlBinder(false, dts)).serializeToMap(refreshFieldsJson, null).get(KEY_ITEMS);
        op.put(REFRESH_FIELDS, items == null ? new ArrayList<>() : items);
        return op;
    }


    @SuppressWarnings("unchecked")
    private OperationParameter createOperationParameter(String opType) {
        // Without an embedded parameter form there is nothing to read, so a NoneParameter is
        // returned.
        String pageId = this.getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
        if (StringUtils.isBlank(pageId)) {
            return new NoneParameter();
        }
        IFormView settingsFormView = this.getView().getView(pageId);
        IDataModel settingsModel = settingsFormView.getService(IDataModel.class);
        OperationParameter parameter = null;
        // Each case reads the settings form's fields into the parameter class for that operation
        // type; field names differ per settings form and are used as written.
        switch (opType) {
            case "save":
                SaveParameter saveParameter = new SaveParameter();
                Object afterOperation = settingsModel.getValue("AfterOperation");
                saveParameter.setAfterOperation(afterOperation == null ? null : afterOperation.toString());
                saveParameter.setStatusFieldId((String) settingsModel.getValue("OperateStatusField"));
                return saveParameter;
            // Draft, submit and unsubmit also read a target status value, unlike plain save.
            case "draft":
            case "submit":
            case "unsubmit":
                SaveParameter submitParameter = new SaveParameter();
                Object statusField = settingsModel.getValue("OperateStatusField");
                submitParameter.setStatusFieldId(statusField == null ? null : statusField.toString());
                Object status = settingsModel.getValue("OperateStatus");
                submitParameter.setValue(status == null ? null : status.toString());
                Object submitAfterOperation = settingsModel.getValue("AfterOperation");
                submitParameter.setAfterOperation(submitAfterOperation == null ? null : submitAfterOperation.toString());
                return submitParameter;
            // Enable and disable read status field and value from their own settings form fields.
            case "disable":
            case "enable":
                SaveParameter enableParameter = new SaveParameter();
                Object enableStatusField = settingsModel.getValue("statuscouvertfield");
                enableParameter.setStatusFieldId(enableStatusField == null ? null : enableStatusField.toString());
                Object enableStatus = settingsModel.getValue("statuscovertname");
                enableParameter.setValue(enableStatus == null ? null : enableStatus.toString());
                return enableParameter;
            case "unaudit":
                UnAuditParameter unAuditParameter = new UnAuditParameter();
                unAuditParameter.setStatusFieldId(settingsModel.getValue("UnAuditStatusField"));
                unAuditParameter.setValue(settingsModel.getValue("UnAuditStatus"));
                unAuditParameter.setCommentFieldId(settingsModel.getValue("UnAuditCommentFiel"));
                return unAuditParameter;
            case "delete":
                DelParameter delParameter = new DelParameter();
                delParameter.setOperationKey(settingsModel.getValue("AfterDelCtrlField"));
                delParameter.setListDelScope(settingsModel.getValue("ListDelScope"));
                // The reference flag is read only when the settings form defines that property.
                if (settingsFormView.getModel().getProperty("draftvalidreference") != null) {
                    delParameter.setDraftValidReference((Boolean) settingsFormView.getModel().getValue("draftvalidreference"));
                }
                return delParameter;
            case "statusconvert":
                StatusConvertParameter statusParameter = new StatusConvertParameter();
                statusParameter.setStatusFieldId((String) settingsModel.getValue("StatusFieldId"));
                statusParameter.setValue((String) settingsModel.getValue("Status"));
                statusParameter.setFullBillOperate((Boolean) settingsModel.getValue("IsFullBillOperate"));
                return statusParameter;
            case "audit":
                AuditParameter auditParameter = new AuditParameter();
                auditParameter.setStatusFieldId(settingsModel.getValue("AuditStatusField"));
                auditParameter.setValue(settingsModel.getValue("AuditStatus"));
                auditParameter.setCommentFieldId(settingsModel.getValue("AuditCommentField"));
                return auditParameter;
            case "copy":
                CopyParameter copyParameter = new CopyParameter();
                copyParameter.setIsCopyRelateEntity(settingsModel.getValue("IsCopyRelateEntity"));
                // A null CopyEmptyRow becomes false; otherwise its text is parsed, so only "true"
                // in any case gives true.
                copyParameter.setCopyEmptyRow(settingsModel.getValue("CopyEmptyRow") == null ? false : Boolean.parseBoolean(settingsModel.getValue("CopyEmptyRow").toString()));
                return copyParameter;
            case "newentry":
                NewEntryParameter newEntryParameter = new NewEntryParameter();
                newEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
                return newEntryParameter;
            // These entry operations share one parameter class that carries only the target entry
            // id.
            case "insertentry":
            case "firstentry":
            case "nextentry":
            case "previousentry":
            case "lastentry":
            case "exportentry":
            case "moveentrydown":
            case "moveentryup":
            case "batchfillentry":
            case "configuregrid":
                EntryOpParameter entryOpParameter = new EntryOpParameter();
                entryOpParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
                return entryOpParameter;
            case "deleteentry":
                Object afterDelRowFocus = settingsModel.getValue("AfterDelRowFocus");
                EntryOpParameter deleteEntryParameter = new EntryOpParameter();
                deleteEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
                // The focus setting is copied only when it is "lostFocus".
                if ("lostFocus".equals(afterDelRowFocus)) {
                    deleteEntryParameter.setAfterDelRowFocus("lostFocus");
                }
                return deleteEntryParameter;
            case "switchentryview":
                EntryOpParameter entryParameter = new EntryOpParameter();
                entryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
                return entryParameter;
            case "print":
                PrintParameter printParameter = new PrintParameter();
                printParameter.setShowSelectPrintForm(settingsModel.getValue("showSelectPrintForm"));
                return printParameter;
            case "printexportexcel":
                PrintParameter printexportexcelParameter = new PrintParameter();
                printexportexcelParameter.setTurnoffpaging(settingsModel.getValue("turnoffpaging"));
                printexportexcelParameter.setRemovemargin(settingsModel.getValue("removemargin"));
                return printexportexcelParameter;
            case "viewflowchart":
                FlowchartParameter flowchartParam = new FlowchartParameter();
                flowchartParam.setEntityName((String) settingsModel.getValue("entitykey"));
                flowchartParam.setBillIdField((String) settingsModel.getValue("idfield"));
                return flowchartParam;
            case "openform":
                OpenFormParameter openFormParam = new OpenFormParameter();
                // The form field holds a data object; its id is stored, or "" when nothing is
                // chosen.
                if (settingsModel.getValue("form") instanceof DynamicObject) {
                    openFormParam.setForm(((DynamicObject) settingsModel.getValue("form")).getString("id"));
                } else {
                    openFormParam.setForm("");
                }

                openFormParam.setModelType((String) settingsModel.getValue("modeltype"));
                openFormParam.setShowType((String) settingsModel.getValue("showtype"));
                openFormParam.setTargetKey((String) settingsModel.getValue("targetkey"));
                return openFormParam;
            case "runscript":
                JsParameter jsParameter = new JsParameter();
                // The script comes from the settings form's code editor control rather than from
                // its model.
                CodeEdit codeEdit = (CodeEdit) settingsFormView.getControl("codeeditap");
                jsParameter.setJsCode(codeEdit.getText());
                return jsParameter;
            case "importdata":
                ImportParameter importParameter = new ImportParameter();
                String pluginsJSON = (String) settingsModel.getValue("plugins");
                importParameter.setPlugins(pluginsJSON);
                DynamicObjectCollection rows = settingsModel.getEntryEntity(ENTRY_KEY);
                List<ImportPreInsFile> files = new ArrayList<>();
                // Rows with a blank preinsfile are skipped.
                for (DynamicObject row : rows) {
                    String preinsfile = row.getString("preinsfile");
                    if (StringUtils.isNotBlank(preinsfile)) {
                        files.add(new ImportPreInsFile(preinsfile, row.getBoolean("enabled")));
                    }
                }
                importParameter.setPreInsFiles(files);
                return importParameter;
            case "exportlist":
                ExportParameter exportParameter = new ExportParameter();
                exportParameter.setByList(settingsModel.getValue("byList"));
                return exportParameter;
            case "invalid":
            case "valid":
                ValidParameter validParameter = new ValidParameter();
                validParameter.setStatusFieldId(settingsModel.getValue("statusconvertfield"));
                validParameter.setValue(settingsModel.getValue("statusconvertname"));
                validParameter.setKeepLink((Boolean) settingsModel.getValue("keeplink"));
                return validParameter;
            // Push, pushandsave and any unlisted type delegate to the settings form's parameter
            // plugin; with no such plugin a NoneParameter is returned.
            case "push":
            case "pushandsave":
            default:
                AbstractOpParameterPlugin<?> plugin = this.getOpParameterPlug(settingsFormView);
                if (plugin == null) {
                    return new NoneParameter();
                } else {
                    StringBuilder sBuilder = new StringBuilder();
                    // check writes its messages into the builder; on failure they are thrown as a
                    // KDBizException, which passes up through getOperation and saveOperationEdit.
                    if (!plugin.check(sBuilder)) {
                        throw new KDBizException(sBuilder.toString());
                    } else {
                        return plugin.get();
                    }
                }
        }
    }

    /**
     * Returns the first plugin of the settings view that is an AbstractOpParameterPlugin; a null
     * view, no plugin proxy or no such plugin gives null.
     */
    private AbstractOpParameterPlugin<?> getOpParameterPlug(IFormView view) {
        if (view == null) {
            return null;
        } else {
            FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
            if (proxy != null) {
                for (IFormPlugin plugin : proxy.getPlugIns()) {
                    if (plugin instanceof AbstractOpParameterPlugin) {
                        return (AbstractOpParameterPlugin) plugin;
                    }
                }

                return null;
            } else {
                return null;
            }
        }
    }

    private void setVisible() {
        // Validation, service, plugin, refresh-field and success-message controls are shown for
        // entity operation types and hidden otherwise, including when no type is set.
        String opTypeId = (String) this.getModel().getValue(FTYPE);
        if (!StringUtils.isBlank(opTypeId) && OperationTypeCache.isEntityOperation(opTypeId)) {
            this.getView().setVisible(true, new String[]{F_VALID_RULEDES});
            this.getView().setVisible(true, new String[]{F_SERVICE});
            this.getView().setVisible(true, new String[]{F_SERVICE_PLUGIN_1});
            this.getView().setVisible(true, new String[]{F_SERVICE_DESC});
            this.getView().setVisible(true, new String[]{"tabrefreshfields"});
            this.getView().setVisible(true, new String[]{"fsuccessmsg"});
        } else {
            this.getView().setVisible(false, new String[]{F_VALID_RULEDES});
            this.getView().setVisible(false, new String[]{F_SERVICE});
            this.getView().setVisible(false, new String[]{F_SERVICE_PLUGIN_1});
            this.getView().setVisible(false, new String[]{F_SERVICE_DESC});
            this.getView().setVisible(false, new String[]{"tabrefreshfields"});
            this.getView().setVisible(false, new String[]{"fsuccessmsg"});
        }

    }

    /**
     * 弹窗选择校验类业务规则。
     */
    @SuppressWarnings("unchecked")
    private void selectValidRules() {
        // The rule picker opens locked when this operation id is listed in the checker lock cache.
        List<String> list = new ArrayList<>(10);
        String checkCache = this.getPageCache().get("busOperationChecker_cache");
        if (StringUtils.isNotBlank(checkCache)) {
            list = SerializationUtils.fromJsonString(checkCache, List.class);
        }
        String operationId = (String) this.getModel().getValue("id");
        boolean isLock = false;
        if (list.contains(operationId)) {
            isLock = true;
        }
        FormShowParameter parameter = new FormShowParameter();
        String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_validrules");
        parameter.setCustomParam("isLock", isLock);
        // Current rules are passed as the JSON held in the hidden FValidRule field; the callback
        // is handled under "setValidRules".
        parameter.setCustomParam("Rules", this.getModel().getValue(F_VALID_RULE));
        parameter.setCustomParam(META_CONTEXT, context);
        parameter.setCustomParam(META_TYPE, KEY_ENTITY_META);
        parameter.setCloseCallBack(new CloseCallBack(this, "setValidRules"));
        this.getView().showForm(parameter);
    }

    /**
     * 弹窗选择权限规则
     */
    @SuppressWarnings("unchecked")
    private void selectPermission() {
        String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_permitemsselect");
        parameter.setCustomParam("selectedPermitems", this.getModel().getValue(F_PERMISSION));
        // The available permission items come from the first entity item map in the cached
        // context.
        parameter.setCustomParam(VALUE, context.get(0).get(0).get("PermissionItems"));
        parameter.setCustomParam(META_TYPE, KEY_ENTITY_META);
        parameter.setCloseCallBack(new CloseCallBack(this, "selectPermitems"));
        this.getView().showForm(parameter);
    }

    /**
     * 弹窗选择后台服务插件
     */
    @SuppressWarnings("unchecked")
    private void selectServicePlugins() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_plugins");
        Object plugins = this.getModel().getValue(F_SERVICE_PLUGIN);
        // The current plugin JSON is parsed for the picker; null or blank becomes an empty list.
        parameter.setCustomParam(VALUE, plugins == null || StringUtils.isBlank(plugins.toString()) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));
        // The root entity key is passed as the form id the plugins are listed for.
        parameter.setCustomParam(FORM_ID, this.getEntityMetadata().getRootEntity().getKey());
        parameter.setCustomParam("scriptfiltertype", "operate");
        parameter.setCustomParam("fromProFormDesigner", "true");
        parameter.setCloseCallBack(new CloseCallBack(this, "selectServicePlugins"));
        this.getView().showForm(parameter);
    }

    @SuppressWarnings("unchecked")
    private void selectService() {
        Map<String, Object> para = new HashMap<>();
        String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);
        para.put(FORM_ID, "ide_opbizrulelist");
        // The form id is given through the map passed to createFormShowParameter.
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "operationService"));
        // The parent form id of this page is passed on to the rule list.
        showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
        showParameter.setCustomParam("OpBizRules", this.getModel().getValue(F_SERVICE));
        showParameter.setCustomParam(META_CONTEXT, context);
        showParameter.setCustomParam(META_TYPE, KEY_ENTITY_META);
        this.getView().showForm(showParameter);

    }

    /**
     * 工具栏删除刷新字段选中行。
     */
    private void removeRefreshFields() {
        // Removes the selected refresh-field rows and unchecks their tree nodes so tree and entry
        // stay in step.
        final AbstractGrid grid = this.getView().getControl(REFRESH_FIELDS_ENTRY);
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows != null && rows.length != 0) {
            IDataModel model = this.getModel();
            List<String> nodeIds = new ArrayList<>();
            for (int row : rows) {
                // Negative row values are skipped when collecting node ids.
                if (row >= 0) {
                    nodeIds.add((String) model.getValue(FIELD_NAME, row));
                }
            }
            model.deleteEntryRows(REFRESH_FIELDS_ENTRY, rows);
            TreeView tree = this.getView().getControl(FIELD_TREE);
            tree.uncheckNodes(nodeIds);
            // The new checked set becomes the baseline for the next treeNodeCheck diff.
            this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择移除的行。", "BusinessOperationsEditPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }

    }

    @SuppressWarnings("unchecked")
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // Compares the tree's checked ids with the cached baseline to find what changed, then adds
        // or removes refresh-field rows to match.
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        TreeView tree = this.getView().getControl(FIELD_TREE);
        List<String> currChecks = new ArrayList<>(tree.getTreeState().getCheckedNodeIds());
        List<String> checkNodes = SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);
        IDataModel model = this.getModel();
        if (Boolean.TRUE.equals(evt.getChecked())) {
            // Newly checked ids are the current set minus the baseline; for example baseline [a]
            // and current [a, b, c] give [b, c], and only leaves among them get rows.
            currChecks.removeAll(checkNodes);
            for (String id : currChecks) {
                TreeNode node = root.getTreeNode(id, 16);
                if (node != null && node.getChildren() == null) {
                    int row = model.createNewEntryRow(REFRESH_FIELDS_ENTRY);
                    model.setValue(FIELD_NAME, node.getId(), row);
                    model.setValue("displayname", node.getText(), row);
                }
            }
        } else {
            // Newly unchecked ids are the baseline minus the current set; parent nodes are then
            // dropped since they have no rows.
            checkNodes.removeAll(currChecks);
            for (int i = 0; i < checkNodes.size(); i++) {
                TreeNode node = root.getTreeNode(checkNodes.get(i), 16);
                if (node != null && node.getChildren() != null) {
                    // 移除后下标回退，避免跳过相邻的父节点
                    checkNodes.remove(i--);
                }
            }
            int[] rows = new int[checkNodes.size()];
            int j = 0;
            // Rows are collected from the bottom up, so their indexes are in descending order.
            for (int i = model.getEntryRowCount(REFRESH_FIELDS_ENTRY) - 1; i >= 0; i--) {
                if (checkNodes.contains(model.getValue(FIELD_NAME, i))) {
                    rows[j++] = i;
                }
            }
            model.deleteEntryRows(REFRESH_FIELDS_ENTRY, rows);
        }
        // The tree's checked ids become the new baseline.
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    /**
     * 业务相关组件值发生变化，修改页面中其它控件显示内容。
     */
    @SuppressWarnings("unchecked")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When a description field is emptied by the user, the hidden JSON field and the matching
        // keys in the working op are removed too; init mode keeps that setValue from raising
        // another change.
        if (StringUtils.equalsIgnoreCase(e.getProperty().getName(), F_VALID_RULEDES)) {
            // Only the first change in the change set is checked.
            if (StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
                this.getModel().beginInit();
                this.getModel().setValue(F_VALID_RULE, null);
                this.getModel().endInit();

                Map<String, Object> op = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_OP), Map.class);
                op.remove(VALIDATIONS);
                this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
            }
        } else if (StringUtils.equalsIgnoreCase(e.getProperty().getName(), F_PERMISSIONDES) && StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
            this.getModel().beginInit();
            this.getModel().setValue(F_PERMISSION, null);
            this.getModel().endInit();
            // Both PermissionItem and PermissionItemId are removed so the saved operation carries
            // no permission.
            Map<String, Object> op = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_OP), Map.class);
            op.remove(PERMISSION_ITEM);
            op.remove("PermissionItemId");
            this.getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
        }

    }


    /**
     * 合并多表操作及业务操作数据。
     */
    @Override
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext, Map<String, Object> entityMeta) {
        // NetworkControl is rebuilt from the grid: the old entry is removed and one
        // NetCtrlOperation map is added per row with network ticked. Operations is taken from the
        // cached list, not from the grid. The returned map is left empty here.
        Map<String, Object> result = new HashMap<>(16);
        //多表操作
        DynamicObjectCollection entryEntity = subModel.getEntryEntity(ENTRY_KEY);
        mainEntityContext.keySet().removeIf(key -> key.equals("NetworkControl"));
        List<Map<String, Object>> networkControl = new ArrayList<>(10);
        for (DynamicObject entry : entryEntity) {
            boolean network = entry.getBoolean("network");
            if (network) {
                Map<String, Object> op = new HashMap<>();
                String id = entry.getString(ID);
                // Rows without an id get a fresh Uuid16.
                op.put(KEY_ID, StringUtils.isBlank(id) ? Uuid16.create().toString() : id);
                op.put(KEY_TYPE, "NetCtrlOperation");
                op.put("GroupId", "default_netctrl");
                // OperationKey holds the op code and Key holds the operation type.
                op.put("OperationKey", entry.getString(OP_CODE));
                op.put("Key", entry.getString(OP_TYPE));
                networkControl.add(op);
            }
        }
        mainEntityContext.put("NetworkControl", networkControl);

        //业务操作
        List<Map<String, Object>> ops = this.getOps();
        mainEntityContext.put(KEY_OPERATIONS, ops);

        return result;
    }

    @Override
    public boolean entityMetadataChanged() {
        // Reselects and reloads the stored operation after the entity metadata changes; the method
        // returns true.
        this.refreshSelect();
        return true;
    }

    @SuppressWarnings("unchecked")
    private void refreshSelect() {
        // Without a stored selection there is nothing to restore.
        String selectRowInfoStr = this.getPageCache().get(KEY_SELECT_ROW_INFO_CACHE);
        if (selectRowInfoStr == null) {
            return;
        }
        Map<String, Object> map = SerializationUtils.fromJsonString(selectRowInfoStr, Map.class);
        int row = (int) map.get(KEY_ROW);
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        entryGrid.selectRows(row);
        String opKey = (String) map.get(KEY_OP_KEY);
        // Refreshes value_cache and context_cache from the changed metadata so the field tree
        // reflects it; the working list under "value" is not reset.
        this.getCustomParams();
        this.loadOperationEditPage(row, opKey);
    }

    /**
     * 刷新选项卡数据
     * @param e
     */
    @Override
    protected void fireRefreshTabEvent(DesignerTabRefreshEvent e) {
        super.fireRefreshTabEvent(e);
    }

    @Override
    protected void fireTabReloadEvent(DesignerTabReLoadEvent e) {
        super.fireTabReloadEvent(e);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void fireMergeTabDataEvent(MergeDesignerTabDataEvent e) {
        // Errors cancel the merge with their text; otherwise the property-set actions are merged
        // into the designer's form content.
        StringBuilder errBuild = new StringBuilder();
        List<Map<String, Object>> propActions = this.buildSetPropActionDatas(errBuild);
        if (errBuild.length() > 0) {
            e.setCancel(true, errBuild.toString());
            return;
        }
        mergeFormMeta(e.getProDesignerContent(), propActions);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void fireSwitchTabEvent(SwitchDesignerTabEvent e) {
        // Same build as for merging, but the actions are attached to the switch event instead of
        // merged directly.
        StringBuilder errBuild = new StringBuilder();
        List<Map<String, Object>> propActions = this.buildSetPropActionDatas(errBuild);
        if (errBuild.length() > 0) {
            e.setCancel(true, errBuild.toString());
        } else {
            e.addSetPropActionData(propActions);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> buildSetPropActionDatas(StringBuilder errBuild) {
        // Produces two property-set actions on the root entity, one for NetworkControl and one for
        // Operations, both tagged with the entitymeta meta type and formmeta designer type.
        Map<String, Object> mainEntityContext = new HashMap<>(10);
        List<Map<String, Object>> paras = new ArrayList<>(10);
        // mergeModel fills mainEntityContext; the errors key is read from the map it returns,
        // which the mergeModel shown returns empty.
        Map<String, Object> result = this.mergeModel(this.getModel(), mainEntityContext, new HashMap(3));
        if (result.get("errors") != null) {
            errBuild.append(result.get("errors"));
        } else {
            String itemId = this.getEntityMetadata().getRootEntity().getId();
            Map<String, Object> netctldata = new HashMap<>(5);
            netctldata.put("itemId", itemId);
            netctldata.put("metaType", KEY_ENTITY_META);
            netctldata.put("propertyName", "NetworkControl");
            netctldata.put(VALUE, mainEntityContext.get("NetworkControl"));
            netctldata.put("designerMetaTypeId", "formmeta");
            paras.add(netctldata);
            Map<String, Object> ops = new HashMap<>(5);
            ops.put("itemId", itemId);
            ops.put("metaType", KEY_ENTITY_META);
            ops.put("propertyName", KEY_OPERATIONS);
            ops.put(VALUE, mainEntityContext.get(KEY_OPERATIONS));
            ops.put("designerMetaTypeId", "formmeta");
            paras.add(ops);
        }
        return paras;
    }
}
