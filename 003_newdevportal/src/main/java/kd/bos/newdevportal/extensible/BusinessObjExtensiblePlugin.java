/*
 * Lets a designer mark which parts of a business object later extensions may change: field
 * properties, business rules, four switches per operation, and page rules, with operation plugins
 * and form plugins listed read-only. Saved locks are read once from the entity and form
 * ExtElements into four JSON lists in the page cache. Checkbox edits in the grids update those
 * lists through propertyChanged. Each tab's loader rebuilds its grid from metadata and ticks rows
 * from the cached lists. mergeModel writes the lists back as ExtElements when the object is saved.
 * All cross-request state, including the field tree, the selected node and search progress, lives
 * in the page cache under the keys below.
 */
package kd.bos.newdevportal.extensible;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.extensible.ExtElement;
import kd.bos.metadata.extensible.Item;
import kd.bos.metadata.extensible.Prop;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.newdevportal.entity.AbstractEntityDesignerSubPagePlugin;
import kd.bos.newdevportal.page.BizObjectLayoutPageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.design.DesignMetadataServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Declares no instance fields, so nothing survives between requests except what is put into the
 * page cache. The four listener interfaces are wired to controls in registerListener.
 */
public class BusinessObjExtensiblePlugin extends AbstractEntityDesignerSubPagePlugin implements TreeNodeClickListener, TabSelectListener, RowClickEventListener, SearchEnterListener {

    /**
     * Column names read from the bos_formmeta row and model fields of the basic information
     * section. KEY_NUMBER and KEY_NAME also serve as map keys for the layout rows built in
     * getLayoutByEntityId.
     */
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_MODEL_TYPE = "modeltype";
    private static final String KEY_MODIFIER = "modifierid";
    private static final String KEY_ISV = "isv";
    private static final String KEY_BUSINESS_TYPE = "businesstype";
    private static final String KEY_AUTO_COMBO = "autocombo";
    /**
     * The layout combo's value is a form id. loadPageRule and loadPluginManage read their form
     * metadata by it, and isExtendPageRuleChanged uses it to pick the lock item.
     */
    private static final String COMBO_LAYOUT = "layout";
    private static final String BTN_REFRESH = "refresh";
    private static final String TREE_VIEW = "treeviewap";
    private static final String ENTRY_GROUP = "group";
    /**
     * Columns of the field grid. Each row pairs the selected node's id (ENTRY_ID) with one
     * property name (ENTRY_PROPERTY_NUMBER), and that pair is what a tick in ENTRY_IS_EXTEND_FIELD
     * locks.
     */
    private static final String ENTRY_PROPERTY_NUMBER = "propertynumber";
    private static final String ENTRY_PROPERTY_NAME = "propertyname";
    private static final String ENTRY_ID = "id";
    /**
     * Custom show parameter carrying the business object id. Nearly every loader uses it to
     * re-read entity or form metadata through MetadataDao.
     */
    private static final String ENTITY_ID = "entityId";
    private static final String ENTRY_PROPERTY_VALUE = "propertyvalue";
    private static final String ENTRY_IS_EXTEND_FIELD = "isextendfield";
    private static final String ENTRY_RULE_DESC ="ruledesc";
    /**
     * Keys of the grids on the field, business rule, operation, operation plugin, page rule and
     * plugin tabs. Each loader clears and refills its own grid.
     */
    private static final String ENTRY_ENTITY_FIELD = "entryfield";
    private static final String ENTRY_ENTITY_BUSINESS_RULES = "entrybusinessrules";
    private static final String ENTRY_ENTITY_BUSINESS_OPERATION = "entrybusinessoper";
    private static final String ENTRY_ENTITY_OPERATION_PLUGINS = "entryoperplugins";
    private static final String ENTRY_ENTITY_PAGE_RULES = "entrypagerules";
    private static final String ENTRY_ENTITY_PLUGINS = "entryplugins";
    /**
     * Holds the root entity id after initFieldTab, and the id of the clicked or searched node
     * after treeNodeClick. loadEntry stores it in every field row, and addEntityElement uses it as
     * the parent of header nodes.
     */
    private static final String ROOT_ID_CACHE = "rootID_cache";
    /**
     * JSON list of Item, where each item id is a field or entity id and its props are the property
     * names locked on it.
     */
    private static final String FIELD_EXTENSIBLE_LIST_CACHE = "fieldExtensibleList_cache";
    // 记录被锁的业务操作
    private static final String LOCK_OPERATION_RELATED_CACHE = "lockOpRelated_cache";
    // 记录业务规则中被锁的业务规则
    private static final String LOCK_BUSINESS_RULES_CACHE = "lockBusRules_cache";
    // 记录被锁的页面规则
    private static final String LOCK_PAGE_RULES_CACHE = "lockPageRules_cache";
    /**
     * Resource project passed to ResManager when loading the localized "no match" search tip.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String SEARCH_AP = "searchap";

    /**
     *
     * 注册事件
     *
     * <p>树菜单节点单击/分页切换/搜索框回车事件<p/>
     *
     */
    @Override
    public void registerListener(EventObject e) {
        // 树菜单的树节点单击
        TreeView treeView = this.getControl(TREE_VIEW);
        // Both tab containers report to the same tabSelected, which switches on the tab key alone.
        // The keys must therefore be distinct across the two containers.
        treeView.addTreeNodeClickListener(this);
        // tab Select
        Tab entityTab = this.getControl("entitytabap");
        entityTab.addTabSelectListener(this);
        // 根据业务对象布局的变更事件，页面规则tab
        Tab layoutTab = this.getControl("layouttabap");
        layoutTab.addTabSelectListener(this);
        // 树搜索框
        Search searchEdit = this.getControl(SEARCH_AP);
        searchEdit.addEnterListener(this);

    }

    /**
     *
     * 新建页面 初始化锁对象信息
     *
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化锁的信息(各个tab)
        initBusObjExtensible();
        // 基本信息
        initBasicInformation();
        // 业务对象布局选择框是否可见
        this.getView().setVisible(Boolean.FALSE, COMBO_LAYOUT);
    }

    /**
     * 各tab项锁对象初始化
     *
     * 【业务对象】业务对象扩展需要存放在Entity和Form两个元数据中 字段扩展时表or字段id+属性
     * 二元数据描述，业务规则和业务操作时对象id+空(为了保证统一性)
     *
     */
    private void initBusObjExtensible() {
        // Entity ExtElements are sorted by type into three lists. A second element of the same
        // type would replace the first, because each match assigns rather than appends. The type
        // strings are the ones mergeModel writes, so saved locks round-trip.
        EntityMetadata entityMetadata = getEntityMetadata();
        // 业务对象 获取entity扩展字段
        List<ExtElement> bizExtElements = entityMetadata.getExtElements();
        List<Item> bizFieldExt = new ArrayList<Item>(10);
        List<Item> bizRuleExt = new ArrayList<Item>(10);
        List<Item> bizOpnExt = new ArrayList<Item>(10);
        if (bizExtElements != null && !bizExtElements.isEmpty()) {
            String type = "";
            List<Item> items = new ArrayList<Item>(10);
            for (ExtElement extElement : bizExtElements) {
                type = extElement.getType();
                items = extElement.getItems();
                if ("Field".equals(type)) {
                    bizFieldExt = items;
                } else if ("BizRule".equals(type)) {
                    bizRuleExt = items;
                } else if ("Operation".equals(type)) {
                    bizOpnExt = items;
                }
            }
        }
        // 页面规则
        FormMetadata formMetadata = getFormMetadata();
        // 业务对象 获取extensions
        List<ExtElement> formExtElements = formMetadata.getExtElements();
        List<Item> formRuleExt = new ArrayList<Item>(10);
        // Only FormRule elements are taken from the form metadata. All layouts' page-rule locks
        // sit in that one element, keyed by form id.
        if (formExtElements != null && !formExtElements.isEmpty()) {
            for (ExtElement extElement : formExtElements) {
                if ("FormRule".equals(extElement.getType())) {
                    formRuleExt = extElement.getItems();
                }
            }
        }
        // 当扩展锁对象不为空时，保存到缓存(锁字段的信息)
        if (bizFieldExt != null && !bizFieldExt.isEmpty()) {
            // A list is cached only when it is non-empty. Otherwise the key stays absent, and
            // every later reader treats a null or blank cache as "nothing locked".
            getPageCache().put(FIELD_EXTENSIBLE_LIST_CACHE, SerializationUtils.toJsonString(bizFieldExt));
        }
        // 当扩展锁对象不为空时，保存到缓存(锁业务规则的信息)
        if (bizRuleExt != null && !bizRuleExt.isEmpty()) {
            getPageCache().put(LOCK_BUSINESS_RULES_CACHE, SerializationUtils.toJsonString(bizRuleExt));
        }
        // 当扩展锁对象不为空时，保存到缓存(锁业务操作的信息)
        if (bizOpnExt != null && !bizOpnExt.isEmpty()) {
            getPageCache().put(LOCK_OPERATION_RELATED_CACHE, SerializationUtils.toJsonString(bizOpnExt));
        }
        // 当扩展锁对象不为空时，保存到缓存(锁页面规则的信息)
        if (formRuleExt != null && !formRuleExt.isEmpty()) {
            getPageCache().put(LOCK_PAGE_RULES_CACHE, SerializationUtils.toJsonString(formRuleExt));
        }

    }

    /**
     * 页面首次绑定数据
     */
    @Override
    public void afterBindData(EventObject e) {
        // initFieldTab fills the root entity's field grid before saveMustInputToCache merges
        // MustInput and EntryMustInput into the field cache. Those grid rows are still shown
        // ticked because loadEntry asks the metadata directly through specialProcessingMustInput.
        super.afterBindData(e);
        // 初始化树菜单
        initFieldTab();
        // 在此处保存必录选项到缓存，不然重加载后没有必录选项了
        saveMustInputToCache();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change set entry is read. Its data entity is the grid row whose cell
        // changed, which the handlers use to find rule, operation or field ids.
        DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
        String changedPropertyName = e.getProperty().getName();
        switch (changedPropertyName) {
            // 是否为扩展字段改变时
            case ENTRY_IS_EXTEND_FIELD:
                isExtendFieldChanged(dataEntity);
                break;
            // 是否为扩展业务规则改变时
            case "isextendrule":
                isExtendBusinessRuleChanged(dataEntity);
                break;
            // 参数同步/校验/权限同步/随网络提交改变时
            case "parameter":
            case "checker":
            case "permission":
            case "network":
                // The changed column name is itself stored as the Prop id. The same four strings
                // are looked up again in loadBusinessOperation, so the column keys and these ids
                // must stay identical.
                isExtendOperationServerChanged(dataEntity, changedPropertyName);
                break;
            // 是否为扩展页面规则改变时
            case "isextendrule2":
                isExtendPageRuleChanged(dataEntity);
                break;
            // 选择业务类型时。如果是布局页面，要选出单据布局
            case "businesstype":
                // The new business type value decides the layout flow. "entity" hides the layout
                // combo; any other value loads the available layouts.
                initPageRuleByLayout(((String) e.getChangeSet()[0].getNewValue()));
                break;
            // 切换单据布局时，重新加载页面规则和插件
            case "layout":
                // The layout is read back from the model rather than from the change set. Both the
                // page-rule grid and the plugin grid are rebuilt for the newly selected form id.
                loadPageRule((String) getModel().getValue(COMBO_LAYOUT));
                loadPluginManage((String) getModel().getValue(COMBO_LAYOUT));
                break;
            default:
                break;
        }
    }

    /**
     *
     * 根据业务对象布局 加载页面规则
     *
     */
    private void initPageRuleByLayout(String newValue) {
        // 不是单据布局
        if ("entity".equals(newValue)) {
            // 单据布局框隐藏
            this.getView().setVisible(Boolean.FALSE, COMBO_LAYOUT);
            return;
        }
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // mainEntity_pkId is written by initFieldTab, so this branch depends on the field tab
        // having been built first. loadPageRule maps this id to the business object's own form
        // metadata.
        String defaultLayoutId = this.getPageCache().get("mainEntity_pkId");
        this.loadPageRule(defaultLayoutId);
        // The combo is shown and filled only when at least two layouts are found. With one or none
        // it stays hidden, but its value is still set below.
        List<Map<String, Object>> layoutList = this.getLayoutByEntityId(entityId);
        // 该业务对象存在单据布局时
        if (layoutList.size() > 1) {
            // 单据布局框可见
            this.getView().setVisible(Boolean.TRUE, COMBO_LAYOUT);
            //  填充单据布局框
            this.createLayoutSelectBox(layoutList);
        }
        // 默认选择单据布局
        this.getModel().beginInit();
        // The combo defaults to the business object id, inside beginInit/endInit, and updateView
        // then pushes it to the client. loadPageRule and isExtendPageRuleChanged both map this id
        // to mainEntity_pkId for lock lookups.
        this.getModel().setValue(COMBO_LAYOUT, entityId);
        this.getModel().endInit();
        this.getView().updateView(COMBO_LAYOUT);
    }

    /**
     *
     * 通过业务对象id获取对应布局
     *
     * @param entityId 业务对象id
     */
    private List<Map<String, Object>> getLayoutByEntityId(String entityId) {
        // 根据业务对象id获得对应扩展表单id
        List<String> refFormIds = BizObjectLayoutPageUtils.getExtFormIds(entityId);
        // 构造sql，用于查询单据布局
        SqlBuilder builder = new SqlBuilder();
        // Joins the design table with its localized name table for the current language. It keeps
        // bill and base form models whose ftype differs from "2" and whose id is one of
        // refFormIds. All values go in as bound parameters.
        builder.append(
                "select t1.fnumber, t1.fid, t2.fname from t_meta_formdesign t1 left join t_meta_formdesign_l t2 on t1.fid=t2.fid and t2.flocaleid = ? where ",
                new SqlParameter(":flocaleid", Types.VARCHAR, Lang.get().toString()))
                .appendIn("t1.fmodeltype", new String[] { "BillFormModel", "BaseFormModel" })
                .append(" and t1.ftype != ? ", new SqlParameter(":ftype", Types.VARCHAR, "2")).append("and")
                .appendIn("t1.fid", refFormIds.toArray());
        // Each row becomes a map of number, name and id. A blank localized name falls back to the
        // number, so every combo label has text.
        return DB.query(DBRoute.meta, builder, new ResultSetHandler<List<Map<String, Object>>>(){
            public List<Map<String, Object>> handle(final ResultSet rs) throws SQLException {
                final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(10);
                while (rs.next()) {
                    final Map<String, Object> map = new HashMap<String, Object>(7);
                    map.put(KEY_NUMBER, rs.getString(1));
                    String name = rs.getString(3);
                    if (StringUtils.isBlank(name)) {
                        name = rs.getString(1);
                    }
                    map.put(KEY_NAME, name);
                    map.put(ENTRY_ID, rs.getString(2));
                    list.add(map);
                }
                return list;
            }
        });
    }

    /**
     *
     * 填充单据布局选择框
     *
     * @param layoutList 单据布局信息
     */
    private void createLayoutSelectBox(List<Map<String, Object>> layoutList) {
        // 构造单据布局选择框选
        List<ComboItem> comboItems = new ArrayList<ComboItem>(layoutList.size());
        // 设置选择框选项
        for (Map layout : layoutList) {
            // The literal keys "id", "name" and "number" are the same strings as ENTRY_ID,
            // KEY_NAME and KEY_NUMBER used when the maps were built.
            String id = (String) layout.get("id");
            // Label format is "name (number)"; for example, name "Order" and number "ord_1" give
            // "Order (ord_1)". The combo item's value is the form id.
            LocaleString name = new LocaleString((String) layout.get("name") + " (" + layout.get("number") + ")");
            comboItems.add(new ComboItem(name, id));
        }
        // 设置单据布局选择框，获得视图的comboedit
        ComboEdit editor = this.getView().getControl(COMBO_LAYOUT);
        // 设置单据布局选择框选项
        editor.setComboItems(comboItems);
    }

    /**
     * 业务操作中元素改变时，更新缓存中被锁的元素值
     *
     * @param dataEntity 实体数据包
     * @param changedPropertyName 改变的参数 （同步参数，校验，同步权限，随网络提交）
     */
    private void isExtendOperationServerChanged(DynamicObject dataEntity, String changedPropertyName) {
        // The Prop id is the changed column name, so one operation item can collect up to the four
        // ids parameter, checker, permission and network.
        Prop prop = new Prop();
        prop.setId(changedPropertyName);
        List<Prop> props = new ArrayList<Prop>(10);
        Item item = new Item();
        List<Item> items = new ArrayList<Item>(10);
        String opnId = dataEntity.getString("operationid");
        // The new checkbox value decides between adding and removing the Prop in the branches
        // below.
        boolean isExtendOpeServer = dataEntity.getBoolean(changedPropertyName);
        // 取出当前业务操作锁字段信息
        String cache = getPageCache().get(LOCK_OPERATION_RELATED_CACHE);
        // 缓存为空，即没有锁过字段，有一个锁一个
        if (StringUtils.isBlank(cache)) {
            props.add(prop);
            item.setId(opnId);
            item.setProps(props);
            items.add(item);
        } else {
            // 将以字符串形式存储的锁字段信息转换为列表
            items = SerializationUtils.fromJsonStringToList(cache, Item.class);
            // 获取是哪个操作的字段锁信息
            for (Item cachedItem : items) {
                if (opnId.equals(cachedItem.getId())) {
                    props = cachedItem.getProps();
                }
            }
            // A non-empty props means this operation already has locks. For example, cache
            // [{id:op1,props:[checker]}] with checker unticked on op1 leaves props empty, so the
            // op1 item is dropped and "[]" is cached.
            if (props != null && !props.isEmpty()) {
                // 是拓展操作
                if (isExtendOpeServer) {
                    props.add(prop);
                } else {
                    // 删除上述props中id为参数名的项
                    props.removeIf(p -> p.getId().equals(changedPropertyName));
                    // 如果此时props已经为空，则删除操作id项
                    if (props.isEmpty()) {
                        items.removeIf(i -> i.getId().equals(opnId));
                    }
                }
            } else {
                // 当前opnId在缓存中没有锁信息
                if (props == null) {
                    props = new ArrayList<Prop>(10);
                }
                props.add(prop);
                // 设置item
                item.setId(opnId);
                item.setProps(props);
                items.add(item);
            }

        }

        // The whole list is written back on every change, so mergeModel sees the latest state even
        // if the grid is never reloaded.
        getPageCache().put(LOCK_OPERATION_RELATED_CACHE, SerializationUtils.toJsonString(items));
    }

    /**
     * 页面规则中元素改变时，更新缓存中被锁的元素值
     *
     * @param dataEntity 实体数据包
     */
    private void isExtendPageRuleChanged(DynamicObject dataEntity) {
        Prop prop = new Prop();
        // 规则的id
        String ruleId = dataEntity.getString("ruleid2");
        prop.setId(ruleId);
        List<Prop> props = new ArrayList<Prop>(10);
        Item item = new Item();
        // Items are keyed by form id. When the combo holds the business object id, the key becomes
        // mainEntity_pkId, the same mapping loadPageRule applies when ticking rows, so writes and
        // reads agree.
        List<Item> items = new ArrayList<Item>(10);
        // 表单（指布局，即业务对象id或者单据布局id）的id
        String layoutId = (String) this.getModel().getValue(COMBO_LAYOUT);
        // 业务对象id
        String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // 判断业务对象是否是布局，是布局后需赋值为布局id
        if(entityId.equals(layoutId))
            layoutId = this.getPageCache().get("mainEntity_pkId");
        // 取出当前被锁页面规则的信息
        String cache = getPageCache().get(LOCK_PAGE_RULES_CACHE);
        // 只有缓存中存在项时才转换其为列表
        if (StringUtils.isNotBlank(cache)) {
            // A blank cache leaves items as the empty list created above.
            items = SerializationUtils.fromJsonStringToList(cache, Item.class);
        }
        // 是否扩展规则
        boolean isExtendRule = dataEntity.getBoolean("isextendrule2");
        // The new value of the page-rule tick decides whether the rule id is added to or removed
        // from this layout's item.
        if (isExtendRule) {
            // 如果缓存为空，就得重新设置为空列表
            if (items == null || items.isEmpty()) {
                props.add(prop);
                // 设置item容器
                if (items == null) {
                    items = new ArrayList<Item>(10);
                }
                item.setId(layoutId);
                item.setProps(props);
                items.add(item);
            } else {
                // Adds the rule id to the layout's existing item. If no item matches, props stays
                // the untouched empty list, which the check below uses to detect a missing layout.
                for (Item cachedItem : items) {
                    if (cachedItem.getId().equals(layoutId)) {
                        props = cachedItem.getProps();
                        props.add(prop);
                    }
                }
                // 如果缓存中没有此表单id，则需要新建item
                if (props.isEmpty()) {
                    // Example: cache [{id:L1,props:[r1]}] with r2 ticked on layout L2 ends as
                    // [{L1:[r1]},{L2:[r2]}].
                    props.add(prop);
                    item.setId(layoutId);
                    item.setProps(props);
                    items.add(item);
                }
            }
        } else {
            // 未拓展时，删除相应的item，这里注意lambda表达式中需要使用final类型变量，故引入finalLayoutId
            final String finalLayoutId = layoutId;
            // The rule id is removed from every item keyed by this layout. A copy into a final
            // variable is needed because layoutId was reassigned above and the lambda needs an
            // effectively final value.
            items.stream().forEach(i -> {
                if (i.getId().equals(finalLayoutId)) {
                    i.getProps().removeIf(p -> ruleId.equals(p.getId()));
                }
            });
            // 判断缓存中相应的id是否已经为空，如果为空，则删除此项
            String id = "";
            // propList takes the props of the last item with this layout id. When it ends up
            // empty, or no item matched, the layout's item is dropped, so no empty entries are
            // saved.
            List<Prop> propList = new ArrayList<Prop>(10);
            for (int i = 0; i < items.size(); i++) {
                id = items.get(i).getId();
                if (id.equals(layoutId)) {
                    propList = items.get(i).getProps();
                }
            }
            if (propList.isEmpty()) {
                items.removeIf(i -> i.getId().equals(finalLayoutId));
            }
        }
        // 重新放入缓存
        getPageCache().put(LOCK_PAGE_RULES_CACHE, SerializationUtils.toJsonString(items));

    }

    /**
     * 业务对象中业务规则锁对象修改时，实时更新缓存中锁对象信息
     *
     * @param dataEntity 实体数据包
     */
    private void isExtendBusinessRuleChanged(DynamicObject dataEntity) {
        // 定义prop实例
        Prop prop = new Prop();
        // 规则的id
        String ruleId = dataEntity.getString("ruleid");
        // Business rule locks all live in a single item whose id is the business object id, with
        // one Prop per locked rule id.
        prop.setId(ruleId);
        List<Prop> props = new ArrayList<Prop>(10);
        Item item = new Item();
        List<Item> items = new ArrayList<Item>(10);
        // entityId becomes the id of a new item, and removal below drops the item with this id
        // once it has no props.
        String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // 取出当前被锁业务规则的信息
        String cache = getPageCache().get(LOCK_BUSINESS_RULES_CACHE);
        // 缓存中有值时，转换集合形式，当初次缓存该值时，items仍为空
        if (cache != null) {
            // Only a null cache skips parsing. On the first tick the list is still empty and the
            // else branch creates the single item.
            items = SerializationUtils.fromJsonStringToList(cache, Item.class);
        }
        boolean isExtendRule = dataEntity.getBoolean("isextendrule");
        if (isExtendRule) {
            if (items != null && !items.isEmpty()) {
                // Because all rule locks share one item, a tick simply appends to the first item's
                // props.
                items.get(0).getProps().add(prop);
            } else {
                props.add(prop);
                // 当初次缓存该值时，items仍为空，需声明后才能使用
                if (items == null) {
                    items = new ArrayList<Item>(10);
                }
                item.setId(entityId);
                item.setProps(props);
                items.add(item);
            }
        } else {
            // 移除此项
            items.get(0).getProps().removeIf(p -> p.getId().equals(ruleId));
            // After removing the rule id from the first item, its remaining props are checked.
            // When none remain, the item is removed and the cache becomes "[]".
            props = items.get(0).getProps();
            // 如果此时props已经为空，则删除规则id项
            if (props.isEmpty()) {
                items.removeIf(i -> i.getId().equals(entityId));
            }
        }
        // The updated list replaces the cache on every change.
        getPageCache().put(LOCK_BUSINESS_RULES_CACHE, SerializationUtils.toJsonString(items));
    }

    /**
     *
     * 字段扩展修改时，实时更新缓存中锁字段信息
     *
     * @param dataEntity 实体数据包
     */
    private void isExtendFieldChanged(DynamicObject dataEntity) {
        // An absent cache means nothing is locked yet, so the list starts empty.
        List<Item> fieldExtensibleList = new ArrayList<Item>(10);
        String cache = getPageCache().get(FIELD_EXTENSIBLE_LIST_CACHE);
        if (cache != null) {
            fieldExtensibleList = SerializationUtils.fromJsonStringToList(cache, Item.class);
        }
        Prop prop = new Prop();
        // The property name comes from the row's propertynumber cell. The field id comes from the
        // row's id cell, which loadEntry filled with the node selected at load time.
        String propertyNumber = dataEntity.getString(ENTRY_PROPERTY_NUMBER);
        String fieldId = dataEntity.getString(ENTRY_ID);
        boolean isExtendField = dataEntity.getBoolean(ENTRY_IS_EXTEND_FIELD);
        // 是再次勾选
        if (isExtendField) {
            // The flag stays true unless some cached item already has this field id.
            boolean isSetFieldProperty = true;
            prop.setId(propertyNumber);
            for (Item field : fieldExtensibleList) {
                // 所勾选的字段在缓存中已存在，则只需要添加属性
                if (fieldId.equals(field.getId())) {
                    // Every item with this field id gets the property appended. There is no
                    // duplicate check here, unlike setMustInput.
                    field.getProps().add(prop);
                    isSetFieldProperty = false;
                }
            }
            // 所勾选的字段在缓存中不存在，则新建这个字段以及属性
            if (isSetFieldProperty) {
                // First lock on this field: a new item is created with a one-element prop list.
                Item fieldExtensible = new Item();
                List<Prop> propList = new ArrayList<Prop>(1);
                propList.add(prop);
                fieldExtensible.setId(fieldId);
                fieldExtensible.setProps(propList);
                fieldExtensibleList.add(fieldExtensible);
            }
        } else {
            // Unticking removes the property from the matching item.
            for (Item field : fieldExtensibleList) {
                if (fieldId.equals(field.getId())) {
                    field.getProps().removeIf(item -> (propertyNumber.equals(item.getId())));
                }
            }
            // 迭代器删除同时遍历元素
            Iterator<Item> iterator = fieldExtensibleList.iterator();
            // Every item whose props are now empty is removed, not only the one just edited. For
            // example, [{F1:[MustInput]}] with MustInput unticked becomes [].
            while (iterator.hasNext()) {
                if (iterator.next().getProps().isEmpty()) {
                    iterator.remove();
                }
            }
        }
        // Rewritten on every tick, which is the list mergeModel reads at save time.
        getPageCache().put(FIELD_EXTENSIBLE_LIST_CACHE, SerializationUtils.toJsonString(fieldExtensibleList));
    }

    /**
     *
     * 补充基本信息
     *
     */
    private void initBasicInformation() {
        // 获取业务对象ID
        String id = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // bos_formmeta表
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
                "id,number,name,isv,modeltype,modifierid",
                new QFilter[] { new QFilter("id", "=", id) });
        // The row is loaded from bos_formmeta by the business object id, through the platform's
        // cache.
        String number = object.getString(KEY_NUMBER);
        String name = object.getString(KEY_NAME);
        String type = object.getString(KEY_MODEL_TYPE);
        String modifierId = object.getString(KEY_MODIFIER);
        // modifierid is an id, so the displayed modifier is the user's true name found by
        // getUserNameById, or "" when no user row exists.
        String userName = getUserNameById(modifierId);
        String isv = object.getString(KEY_ISV);
        // 设置各字段
        this.getModel().setValue(KEY_NUMBER, number);
        this.getModel().setValue(KEY_NAME, name);
        this.getModel().setValue(KEY_MODEL_TYPE, type);
        this.getModel().setValue(KEY_ISV, isv);
        this.getModel().setValue(KEY_MODIFIER, userName);
        // 获得主体模型
        DesignMetadataServiceImpl dms = new DesignMetadataServiceImpl();
        // The domain model JSON for this model type is cached here. getPropertyByField parses it
        // for every field grid load, so this must run before initFieldTab.
        String domainModelOnlyEntity = dms.getDomainModelOnlyEntity(type);
        getPageCache().put("domainModelOnlyEntity_cache", domainModelOnlyEntity);
    }

    /**
     * 获得最后修改人的姓名
     *
     * @param id 修改人id
     * @return  修改人姓名
     */
    private String getUserNameById(String id) {
        SqlParameter[] params = new SqlParameter[1];
        // The string id is bound as a BIGINT parameter. Only the first row's ftruename is
        // returned, and no row gives "".
        params[0] = new SqlParameter(":fid", java.sql.Types.BIGINT, id);
        String sql = "select ftruename from t_SEC_User where fid =?";
        return DB.query(DBRoute.basedata,sql,params,rs -> {
            if(rs.next()) {
                return  rs.getString(1);
            }
            return "";
        });
    }

    /**
     *
     * 初始化[字段]树菜单
     *
     */
    private void initFieldTab() {
        // 获取元数据id
        String id = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // 通过读取元数据获取数据
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        // 获取主体对象
        MainEntity rootEntity = metadata.getRootEntity();
        // The root pk id is stored twice. mainEntity_pkId stays fixed for page-rule mapping, while
        // ROOT_ID_CACHE is reset to the root, so the field grid and header nodes refer to the root
        // again.
        String rootId = rootEntity.getPkId();
        getPageCache().put("mainEntity_pkId", rootId);
        // The simple class name of the metadata object is the element type id searched in the
        // domain model's ElementTypes.
        String rootEntityType = rootEntity.getClass().getSimpleName();
        getPageCache().put(ROOT_ID_CACHE, rootId);
        String rootEntityName = rootEntity.getName().toString();
        String rootEntityNumber = rootEntity.getKey();
        // 构造树根结点
        TreeNode root = new TreeNode();
        // 设置树根id
        root.setId(rootId);
        // 设置树根实体类名
        root.setData(rootEntityType);
        // 设置树根节点名称
        root.setText(rootEntityName + "("+ rootEntityNumber +")");
        // 设置根节点parentId,可以用来标识跟节点
        root.setParentid("");
        // 设置树默认打开
        root.setIsOpened(true);
        // 从元数据中获取所有的字段
        List<EntityItem<?>> metadataItems = metadata.getItems();
        // 用两个集合存储基础字段和分录下字段
        Set<EntityItem<?>> entityElements = new HashSet<>(10);
        // Items with an empty parent id are header level and hang under the root. Items with a
        // parent are entries, entry fields or sub-entries.
        Set<EntityItem<?>> entryElements = new HashSet<>(10);
        // 区分集合
        for (EntityItem<?> metadataItem : metadataItems) {
            // key与根实体编码相同的是根节点本身，跳过
            if(rootEntityNumber.equals(metadataItem.getKey())) {
                continue;
            }
            if ("".equals(metadataItem.getParentId())) {
                entityElements.add(metadataItem);
            } else {
                entryElements.add(metadataItem);
            }
        }
        // 创建一个集合存储所有树节点
        Map<String, TreeNode> allNodes = new HashMap<>(16);
        // Header nodes take ROOT_ID_CACHE, which was just set to the root id, as their parent.
        // Entry nodes keep their metadata parent id.
        addEntityElement(allNodes, entityElements);
        addEntryElement(allNodes, entryElements);
        // 组成树节点结构
        for (TreeNode node : allNodes.values()) {
            // A node whose parent id is in the map is linked under it. Any other node, including
            // header nodes whose parent is the root, goes directly under the root. Sibling order
            // follows HashMap iteration, not metadata order.
            TreeNode parentNode = allNodes.get(node.getParentid());
            if(parentNode != null) {
                parentNode.addChild(node);
            } else {
                root.addChild(node);
            }
        }
        // The whole tree is cached as JSON so treeNodeClick and doSearch can find nodes and parent
        // types without re-reading metadata.
        getPageCache().put("treeNode_cache", SerializationUtils.toJsonString(root));
        // 获得树对象
        TreeView tree = this.getView().getControl(TREE_VIEW);
        tree.addNode(root);
        // The root is focused, matching the grid that loadEntry fills below with the root entity's
        // properties.
        tree.focusNode(root);
        tree.updateNode(root);
        // 初始化主体表单字段扩展表信息
        List<LinkedHashMap<String, Object>> properties = this.getPropertyByField(rootEntityType, "");
        // 加载主实体属性到字段扩展表
        this.loadEntry(properties);
    }

    /**
     *
     * 添加父节点为空的元素，挂在根节点下
     *
     * @param allNodes 所有树节点
     * @param entityElements 主体对象集合
     */
    private void addEntityElement(Map<String, TreeNode> allNodes, Set<EntityItem<?>> entityElements) {
        TreeNode node;
        // An empty set adds nothing. Header nodes use the cached root id as parent, so
        // initFieldTab must put ROOT_ID_CACHE before calling this.
        if (entityElements==null || entityElements.isEmpty()) {
            return;
        }
        for (EntityItem<?> entityItem : entityElements) {
            node = new TreeNode();
            node.setId(entityItem.getId());
            node.setData(entityItem.getClass().getSimpleName());
            node.setText(entityItem.getName().toString()+ "("+ entityItem.getKey() +")");
            node.setParentid(getPageCache().get(ROOT_ID_CACHE));
            allNodes.put(node.getId(), node);
        }
    }

    /**
     *
     * parentid不为空时，说明其不是分录本身，而是分录字段或子分录本身
     *
     * @param allNodes 所有树节点
     * @param entryElements 分录对象集合
     */
    private void addEntryElement(Map<String, TreeNode> allNodes, Set<EntityItem<?>> entryElements) {
        TreeNode node;
        if (entryElements==null || entryElements.isEmpty()) {
            return;
        }
        for (EntityItem<?> entityItem : entryElements) {
            node = new TreeNode();
            node.setId(entityItem.getId());
            node.setData(entityItem.getClass().getSimpleName());
            node.setText(entityItem.getName().toString()+ "("+ entityItem.getKey() +")");
            // The metadata parent id is kept, so initFieldTab can attach the node under its entry;
            // if that parent is not in the map, the node goes under the root.
            node.setParentid(entityItem.getParentId());
            allNodes.put(node.getId(), node);
        }
    }

    /**
     *
     * 字段--树菜单单击后加载节点到右边列表
     *
     * @param evt 事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 获取key
        String treeNode_cache = getPageCache().get("treeNode_cache");
        // The cached tree is rebuilt, and the clicked node and its parent are found by id in it.
        TreeNode node = SerializationUtils.fromJsonString(treeNode_cache, TreeNode.class);
        // 树节点的唯一标识
        String id = (String) evt.getNodeId();
        // 记录当前选中的节点id
        getPageCache().put(ROOT_ID_CACHE, id);
        // 获取树节点
        TreeNode treeNode = node.getTreeNode(id);
        // 树节点的类型ID，以便从主体模型中获得属性信息
        String elementTypeId = (String) treeNode.getData();
        // 树节点父对象的类型
        String parentNodeType = "";
        // 当该树节点不是根节点时，需获得父类型，需经过[主体模型->实体类型(公共/分录)->属性->属性启用禁用标志挑选->属性名过滤](来源于主体模型setting.xml含义)
        if(StringUtils.isNotBlank(treeNode.getParentid())){
            // The parent's stored data is its class name, which removeAttributesByXML uses to tell
            // entry fields from header fields. The root has parentid "", so a root click passes
            // "".
            TreeNode parentNode = node.getTreeNode(treeNode.getParentid());
            parentNodeType =  (String) parentNode.getData();
        }
        // 获取经过上述过滤器筛选后的属性
        List<LinkedHashMap<String, Object>> properties = this.getPropertyByField(elementTypeId, parentNodeType);
        // 将要修改的属性集合实时加入到实体的分录对象中
        this.loadEntry(properties);
    }

    /**
     *
     * 获得主体模型中各个字段所有的属性信息，且进行过滤
     *
     * @param elementTypeId 实体类型唯一id
     * @param parentNodeType 父类型
     * @return  经过过滤后的属性列表
     */
    private List<LinkedHashMap<String, Object>> getPropertyByField(String elementTypeId, String parentNodeType) {
        // The domain model JSON is walked as Categories, then ElementTypes, then Properties.
        String entityCache = getPageCache().get("domainModelOnlyEntity_cache");
        Map<String, Object> entity = (Map<String, Object>)SerializationUtils.fromJsonString(entityCache, Map.class);
        List<LinkedHashMap<String, Object>> categories = (List<LinkedHashMap<String, Object>>) entity.get("Categories");
        List<LinkedHashMap<String, Object>> elementTypes = new ArrayList<>(10);
        List<LinkedHashMap<String, Object>> properties = new ArrayList<>(10);
        for (LinkedHashMap<String, Object> category : categories) {
            elementTypes = (List<LinkedHashMap<String, Object>>)category.get("ElementTypes");
            for (LinkedHashMap<String, Object> elementType : elementTypes) {
                // 在主体模型中找到对应的elementType,并将其属性列表取出
                if(elementTypeId.equals(elementType.get("Id"))) {
                    properties = (List<LinkedHashMap<String, Object>>) elementType.get("Properties");
                    // 过滤属性
                    this.removeAttributesByXML(properties, elementTypeId, parentNodeType);
                    // 按照GroupId排序
                    sortByGroup(properties);
                    return properties;
                }
            }
        }
        // With no matching element type the result is empty, and loadEntry then returns without
        // touching the grid.
        return properties;
    }

    /**
     * 根据设置文件中的Hide过滤器，剔除属性的逻辑
     * 删除属性列表中对应的属性
     *
     * @param properties 属性列表
     * @param elementTypeId 实体类型ID
     * @param parentNodeType 父类型
     */
    private void removeAttributesByXML(List<LinkedHashMap<String, Object>> properties, String elementTypeId, String parentNodeType) {
        if(properties.isEmpty()) {
            return;
        }
        // 默认不可扩展的属性
        List<String> defaultReadOnly = Arrays.asList("Key", "FieldName", "TableName");
        List<String> types;
        List<String> fieldTypes;
        LinkedHashMap<String, Object> hideFilter;
        LinkedHashMap<String, Object> property = new LinkedHashMap<>(16);
        String propertyName = "";
        String groupId = "";
        Iterator<LinkedHashMap<String, Object>> iterator = properties.iterator();
        while (iterator.hasNext()) {
            property = iterator.next();
            // 该字段是否需要被过滤，false代表不需要被过滤(即保留)，true代表需要被过滤
            boolean isHide = false;
            // The Hide map may hold types (control class names), hide (a Boolean) and fieldTypes
            // (element type ids). A missing map leaves both lists empty and hide null.
            hideFilter = (LinkedHashMap<String, Object>) property.get("Hide");
            types = new ArrayList<>(10);
            Boolean hide = null;
            fieldTypes = new ArrayList<>(10);
            if (hideFilter != null && !hideFilter.isEmpty()) {
                types = (List<String>) hideFilter.get("types");
                if (hideFilter.get("hide") != null) {
                    hide = (Boolean) hideFilter.get("hide");
                }
                fieldTypes = (List<String>) hideFilter.get("fieldTypes");
            }
            // hide==true为隐藏这些值，false时为显示这些值
            // types、fieldTypes均不为空时
            if (types != null && !types.isEmpty() && fieldTypes != null && !fieldTypes.isEmpty()) {
                List<String> entryTypes = Arrays.asList("EntryEntity", "SubEntryEntity", "TreeEntryEntity");
                List<String> entryControlTypes = Arrays.asList("EntryFieldAp", "CardEntryFieldAp");
                List<String> headControlTypes = Collections.singletonList("FieldAp");
                List<String> controlTypes = entryTypes.contains(parentNodeType) ? entryControlTypes : headControlTypes;
                if (hide != null && !hide) {
                    isHide = controlTypes.stream().filter(types::contains).collect(Collectors.toList())
                            .isEmpty() || !fieldTypes.contains(elementTypeId);
                } else {
                    isHide = !controlTypes.stream().filter(types::contains).collect(Collectors.toList())
                            .isEmpty() && fieldTypes.contains(elementTypeId);
                }
            } else if (fieldTypes != null && !fieldTypes.isEmpty()) {
                if (hide != null && !hide) {
                    isHide = !fieldTypes.contains(elementTypeId);
                } else {
                    isHide = fieldTypes.contains(elementTypeId);
                }
            } else {
                // Without fieldTypes, including a types-only filter, the hide flag alone decides,
                // and absent means keep.
                isHide = hide == null ? false : hide;
            }
            propertyName = (String) property.get("PropertyName");
            groupId = (String) property.get("GroupId");
            // A missing GroupId is filled with "8" so sortByGroup never meets null. The local
            // groupId stays null, so such entries are not caught by the group checks below.
            if (groupId == null) {
                property.put("GroupId", "8");
            }
            // A ReadOnly flag that is absent counts as false.
            boolean readOnly = property.get("ReadOnly") == null ? false : (Boolean) property.get("ReadOnly");
            // 不是只读属性、不需要被隐藏、不是默认不可扩展属性、也不在12~15分组中的保留，其余剔除
            if (!readOnly && !isHide && !defaultReadOnly.contains(propertyName)
                    && !"12".equals(groupId) && !"13".equals(groupId) && !"14".equals(groupId)
                    && !"15".equals(groupId)) {
                continue;
            }
            // Reached when any removal condition holds: read-only, hidden, one of the default
            // names, or group "12" to "15".
            iterator.remove();
        }
    }

    /**
     * 按照GroupId顺序排序
     *
     * @param properties 经过筛选后的属性集合
     */
    private void sortByGroup(List<LinkedHashMap<String, Object>> properties) {
        // GroupIds are compared as strings, so "10" sorts before "8". The sort is stable, so
        // properties in the same group keep their domain model order.
        Collections.sort(properties, new Comparator<LinkedHashMap<String, Object>>() {
            @Override
            public int compare(LinkedHashMap<String, Object> o1, LinkedHashMap<String, Object> o2) {
                String group1 = o1.get("GroupId").toString();
                String group2 = o2.get("GroupId").toString();
                return group1.compareTo(group2);

            }
        });
    }

    /**
     * 切换tab项时，执行方法
     *
     * @param evt 切换tab事件
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // [字段/业务规则/业务操作/操作插件/页面规则/插件管理]
        String currentTab = evt.getTabKey();
        // Each tab reloads its grid from metadata on every selection, with ticks taken from the
        // caches. The page-rule and plugin tabs use the current layout combo value.
        switch (currentTab) {
            case "field":
                initFieldTab();
                break;
            case "businessrule":
                loadBusinessRule();
                break;
            case "businessoper":
                loadBusinessOperation();
                break;
            case "operationplugin":
                loadOperationPlugin();
                break;
            case "pagerule":
                loadPageRule((String) this.getModel().getValue(COMBO_LAYOUT));
                break;
            case "pluginmanage":
                loadPluginManage((String) this.getModel().getValue(COMBO_LAYOUT));
                break;
            default:
                break;
        }

    }

    /**
     *
     * 加载属性到[字段]扩展tab
     *
     * @param properties 所有属性
     */
    private void loadEntry(List<LinkedHashMap<String, Object>> properties) {
        // 获取模型id
        String id = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // 通过模型读取元数据
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        // 获取缓存
        String cache = getPageCache().get(FIELD_EXTENSIBLE_LIST_CACHE);
        // A null cache means no field properties are locked, so no rows come out ticked except
        // must-input ones.
        List<Item> fieldExtensibleList = new ArrayList<>(10);
        if(cache!=null) {
            fieldExtensibleList = SerializationUtils.fromJsonStringToList(cache, Item.class);
        }
        // 获取字段id
        String fieldId = getPageCache().get(ROOT_ID_CACHE);
        // 如果属性为空，直接返回
        if(properties.size() == 0) {
            // With no properties the method returns before clearing, so the grid keeps the
            // previous node's rows.
            return;
        }
        // 二次加载前先清空
        this.getModel().beginInit();
        // Old rows are deleted and new ones batch-created inside init mode. Rows are then filled
        // by index, so row i matches properties.get(i).
        this.getModel().deleteEntryData(ENTRY_ENTITY_FIELD);
        // 加入新的属性
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_FIELD, properties.size());
        // property and propertyName are reused across iterations and overwritten at the top of
        // each pass.
        LinkedHashMap<String, Object> property = new LinkedHashMap(10);
        String propertyName = "";
        for (int i = 0; i < properties.size(); i++) {
            property = properties.get(i);
            propertyName = (String) property.get("PropertyName");
            // 设置分组
            this.getModel().setValue(ENTRY_GROUP, property.get("GroupId"), i);
            // 设置属性名
            this.getModel().setValue(ENTRY_PROPERTY_NUMBER, propertyName, i);
            this.getModel().setValue(ENTRY_PROPERTY_NAME, property.get("Name"), i);
            // Every row stores the currently selected node id, which isExtendFieldChanged later
            // uses as the item id.
            this.getModel().setValue(ENTRY_ID, fieldId, i);
            // 是否已扩展该属性，是否为必录属性
            boolean isExtendField = false;
            boolean isMustInput = false;
            // 必录属性需判断字段是否设置了必录
            if ("EntryMustInput".equals(propertyName) || "MustInput".equals(propertyName)) {
                // MustInput and EntryMustInput rows ask the metadata whether this field or entry
                // is required. Other rows keep isMustInput false.
                isMustInput = this.specialProcessingMustInput(fieldId, isExtendField, metadata);
            }
            // 如果该属性已扩展，则直接设置
            for (Item fieldExtensible : fieldExtensibleList) {
                // A row is ticked when the cache has an item for this node containing this
                // property name.
                if (fieldId.equals(fieldExtensible.getId())) {
                    List<Prop> props = fieldExtensible.getProps();
                    for (Prop pc : props) {
                        // 勾选属性
                        if (propertyName.equals(pc.getId())) {
                            isExtendField = true;
                        }
                    }
                }
            }
            // 设置[是否为扩展字段]的值
            if (isMustInput) {
                // A required field's MustInput row is forced on and its checkbox is disabled, so
                // it cannot be unticked from the grid.
                this.getModel().setValue(ENTRY_IS_EXTEND_FIELD, Boolean.TRUE, i);
                this.getView().setEnable(Boolean.FALSE, i, new String[] { ENTRY_IS_EXTEND_FIELD });
            } else {
                this.getModel().setValue(ENTRY_IS_EXTEND_FIELD, isExtendField, i);
            }
        }
        // Leaving init mode and calling updateView sends the rebuilt grid to the client in one
        // step.
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_FIELD);

    }

    /**
     * 主实体设置必录字段时，直接扩展此必录字段
     *
     * @param fieldId 字段id
     * @param isExtendField 是否扩展字段
     * @param metadata 元数据
     * @return 是否启用
     */
    private boolean specialProcessingMustInput(String fieldId, boolean isExtendField, EntityMetadata metadata) {
        // Scans all entity items for the id. A Field answers isMustInput, an EntryEntity answers
        // isEntryMustInput, and with no match or another type the passed-in flag is returned
        // unchanged.
        List<EntityItem<?>> items = metadata.getItems();
        for (EntityItem item : items) {
            if (fieldId.equals(item.getId())) {
                if(item instanceof Field) {
                    isExtendField = ((Field) item).isMustInput();
                } else if(item instanceof EntryEntity) {
                    isExtendField = ((EntryEntity) item).isEntryMustInput();
                }

            }
        }
        return isExtendField;
    }

    /**
     * 主实体设置必录字段，预保存到缓存
     *
     */
    private void saveMustInputToCache() {
        // Metadata is re-read by the business object id, and every required field or entry is
        // added to the field cache with its must-input property name.
        String id = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // 通过模型读取元数据
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        List<EntityItem<?>> items = metadata.getItems();
        for (EntityItem item : items) {
            // 必录设置为默认扩展
            if(item instanceof Field) {
                if(((Field) item).isMustInput()){
                    // Fields use the property name "MustInput" and entries use "EntryMustInput",
                    // the same names loadEntry checks for.
                    setMustInput(item.getId(),"MustInput");
                }
            } else if(item instanceof EntryEntity) {
                if(((EntryEntity) item).isEntryMustInput()) {
                    setMustInput(item.getId(), "EntryMustInput");
                }
            }

        }
    }

    /**
     * 主实体的必录默认扩展更新
     *
     * @param fieldId 字段id
     * @param propertyNumber 属性number
     */
    private void setMustInput(String fieldId, String propertyNumber) {
        List<Item> fieldExtensibleList = new ArrayList<>(10);
        // The literal key is the same string as FIELD_EXTENSIBLE_LIST_CACHE.
        String cache = getPageCache().get("fieldExtensibleList_cache");
        if (cache != null) {
            fieldExtensibleList = SerializationUtils.fromJsonStringToList(cache, Item.class);
        }
        Prop prop = new Prop();
        boolean isSetFieldProperty = true;
        prop.setId(propertyNumber);
        for (Item field : fieldExtensibleList) {
            // 所勾选的字段在缓存中已存在，则只需要添加属性
            if (fieldId.equals(field.getId())) {
                List<Prop> props = field.getProps();
                boolean haveProp = false;
                // The property is added only if it is not already there. Repeated binding
                // therefore leaves one copy, e.g. [{F1:[MustInput]}] stays unchanged.
                for (Prop existingProp : props) {
                    if (existingProp.getId().equals(propertyNumber)) {
                        haveProp = true;
                        break;
                    }
                }
                if (!haveProp) {
                    field.getProps().add(prop);
                }
                isSetFieldProperty = false;
            }
        }
        // 所勾选的字段在缓存中不存在，则新建这个字段以及属性
        if (isSetFieldProperty) {
            Item fieldExtensible = new Item();
            List<Prop> propList = new ArrayList<Prop>(1);
            propList.add(prop);
            fieldExtensible.setId(fieldId);
            fieldExtensible.setProps(propList);
            fieldExtensibleList.add(fieldExtensible);
        }
        // Merging into the cache means mergeModel saves must-input locks even for fields never
        // opened in the grid.
        getPageCache().put(FIELD_EXTENSIBLE_LIST_CACHE, SerializationUtils.toJsonString(fieldExtensibleList));
    }

    /**
     *
     * 载入业务规则
     *
     * 获取实体对象下的业务规则列表
     * 使用 metadata.getItems().getRules() 获取分录下的业务规则
     * 使用 metadata.getRootEntity().getRules() 获取根实体下的业务规则
     *
     */
    private void loadBusinessRule() {
        // 获取被锁的配置信息
        String cache = getPageCache().get(LOCK_BUSINESS_RULES_CACHE);
        // A null cache leaves the list empty, so every rule row is unticked.
        List<Item> lockBusRules = new ArrayList<>(10);
        if(cache!=null) {
            lockBusRules = SerializationUtils.fromJsonStringToList(cache, Item.class);
        }
        String id = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // 通过模型读取元数据
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        List<EntityItem<?>> entityItems = metadata.getItems();
        List<BizRule> rules = new ArrayList<>(10);
        // Entry rules are collected first, in item order, followed by the root entity's rules.
        for(EntityItem entityItem:entityItems) {
            if(entityItem instanceof EntryEntity){
                rules.addAll(((EntryEntity) entityItem).getRules());
            }
        }
        List<BizRule> rootEntityRules = metadata.getRootEntity().getRules();
        rules.addAll(rootEntityRules);
        // With no rules the method returns without clearing, so any rows already in the grid stay.
        if(rules.isEmpty()) {
            return;
        }
        // 二次加载前先清空
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_BUSINESS_RULES);
        // 加入新的属性
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_BUSINESS_RULES, rules.size());
        int i = 0;
        // 用于判断是否扩展规则
        boolean isCheck =false;
        for(BizRule rule: rules) {
            this.getModel().setValue("ruleid", rule.getId(), i);
            this.getModel().setValue("conditiondesc", rule.getPreDescription(), i);
            this.getModel().setValue(ENTRY_RULE_DESC, rule.getDescription().toString(), i);
            // The enabled flag is written as the text "true" or "false".
            this.getModel().setValue("rulestate", rule.isEnabled()?"true":"false", i);
            this.getModel().setValue("rulecondition",rule.getPreCondition(),i);
            // 设置[是否为扩展规则]的值
            if(lockBusRules !=null && !lockBusRules.isEmpty()){
                // Lock lookup uses the first item only, matching the single-item layout kept by
                // isExtendBusinessRuleChanged.
                isCheck = lockBusRules.get(0).getPropIds().contains(rule.getId());
            }
            this.getModel().setValue("isextendrule", isCheck, i);
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_BUSINESS_RULES);
    }

    /**
     *
     * 载入业务操作
     *
     */
    private void loadBusinessOperation() {
        List<Item> lockOperationsRelated = new ArrayList<>(10);
        String cache = getPageCache().get(LOCK_OPERATION_RELATED_CACHE);
        if(cache!=null) {
            lockOperationsRelated = SerializationUtils.fromJsonStringToList(cache, Item.class);
        }
        String id = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // 通过模型读取元数据
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        // Only the root entity's operations are listed.
        List<Operation> operations = metadata.getRootEntity().getOperations();
        // 二次加载前先清空
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_BUSINESS_OPERATION);
        // With no operations the grid is still cleared and refreshed before returning, unlike the
        // business rule loader.
        if(operations.isEmpty()) {
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY_BUSINESS_OPERATION);
            return;
        }
        // 加入新的属性
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_BUSINESS_OPERATION, operations.size());
        int i = 0;
        for(Operation operation:operations) {
            // propIds starts empty for each operation and is replaced by the lock item's prop ids
            // when that item's id matches.
            List<String> propIds = new ArrayList<>(10);
            this.getModel().setValue("operationnumber", operation.getKey(), i);
            this.getModel().setValue("operationname", operation.getName(), i);
            this.getModel().setValue("operationid", operation.getId(), i);
            if(lockOperationsRelated!=null && !lockOperationsRelated.isEmpty()) {
                for(Item item:lockOperationsRelated) {
                    if(operation.getId().equals(item.getId())) {
                        propIds = item.getPropIds();
                    }
                }
            }
            // Each of the four switches is ticked when its column name appears among the
            // operation's locked prop ids.
            this.getModel().setValue("parameter", propIds != null && propIds.contains("parameter"), i);
            this.getModel().setValue("checker", propIds != null && propIds.contains("checker"), i);
            this.getModel().setValue("permission", propIds != null && propIds.contains("permission"), i);
            this.getModel().setValue("network", propIds != null && propIds.contains("network"), i);
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_BUSINESS_OPERATION);

    }

    /**
     *
     * 操作插件
     *
     */
    private void loadOperationPlugin() {
        // Keys have the form "name,key,id", built in getOperationPlugins.
        Map<String, List<Plugin>> plugins = getOperationPlugins();
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_OPERATION_PLUGINS);
        if (plugins.size() > 0) {
            int i = 0;
            for(Map.Entry<String, List<Plugin>> entry : plugins.entrySet()) {
                List<Plugin> pluginList = entry.getValue();
                for (Plugin plugin : pluginList) {
                    // One row is created per plugin, and i tracks the index of the newest row. Row
                    // order follows HashMap iteration over operations.
                    this.getModel().createNewEntryRow(ENTRY_ENTITY_OPERATION_PLUGINS);
                    // 拆分出业务操作的名称、key和id
                    String[] key = entry.getKey().split(",");
                    this.getModel().setValue("reference", key[0]
                            + "(" + key[1] + ")", i);
                    // The text after the last dot is the simple class name; for example,
                    // "a.b.MyPlugin" gives "MyPlugin". With no dot, lastIndexOf is -1 and the
                    // whole string is kept.
                    this.getModel().setValue("pluginname",plugin.getClassName()
                            .substring(plugin.getClassName().lastIndexOf(".") + 1), i);
                    this.getModel().setValue("pluginclass",plugin.getClassName(), i);
                    // The operation id is kept in its own column, so each plugin row can be traced
                    // back to its operation.
                    this.getModel().setValue("operationid2", key[2], i);
                    i++;
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_OPERATION_PLUGINS);
    }

    /**
     *
     * 载入页面规则
     *
     * @param layoutId 布局的id
     */
    private void loadPageRule(String layoutId) {
        // 根据布局的id,获得元数据对象,如果是界面本身布局，直接查询。如果是单据布局，需要替换元数据对象
        List<Item> lockPageRules = new ArrayList<>(10);
        // A null cache leaves the list empty, so no rule rows are ticked.
        String cache = getPageCache().get(LOCK_PAGE_RULES_CACHE);
        if(cache!=null) {
            lockPageRules = SerializationUtils.fromJsonStringToList(cache, Item.class);
        }
        // Metadata is first read by the given id. A root pk id is replaced by the business
        // object's form, and a business object id keeps its metadata while the lock key switches
        // to the root pk id, so both resolve to one key.
        FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(layoutId, MetaCategory.Form);
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // 获取主实体，判断是主实体的布局还是其它布局
        String mainEntityPkId = this.getPageCache().get("mainEntity_pkId");
        // 当是主实体布局时，改为读取业务对象的表单元数据
        if(layoutId.equals(mainEntityPkId)) {
            metadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
        } else if(layoutId.equals(entityId)){ //  当是业务对象布局时，获得主实体的布局id
            layoutId = mainEntityPkId;
        }
        // Rules are gathered from entry grids, list grid views, card entry rows and card row
        // panels, then from the root control.
        List<ControlAp<?>> formItems = metadata.getItems();
        // 存放页面规则元素
        List<BizRule> rules = new ArrayList<>(10);
        // 获取各控件上的页面规则
        for(ControlAp formItem:formItems) {
            if(formItem instanceof EntryAp) {
                rules.addAll(((EntryAp)formItem).getRules());
            } else if(formItem instanceof ListGridViewAp) {
                rules.addAll(((ListGridViewAp) formItem).getClientRules());
            } else if(formItem instanceof CardEntryRowAp) {
                rules.addAll(((CardEntryRowAp) formItem).getClientRules());
            } else if(formItem instanceof CardRowPanelAp) {
                rules.addAll(((CardRowPanelAp) formItem).getClientRules());
            }
        }
        List<FormRule> rootFormRules = metadata.getRootAp().getRules();
        rules.addAll(rootFormRules);
        // 如果没有规则，则数据清空，直接返回，二次加载前需清空规则
        if(rules.isEmpty()) {
            // Without rules the grid is cleared and refreshed directly, outside init mode, and the
            // method returns.
            this.getModel().deleteEntryData(ENTRY_ENTITY_PAGE_RULES);
            this.getView().updateView(ENTRY_ENTITY_PAGE_RULES);
            return;
        }
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_PAGE_RULES);
        // 加入新的属性
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_PAGE_RULES, rules.size());
        int i = 0;
        // propIds is shared across rows. It is replaced by the matching layout item's ids and
        // cleared after each row.
        List<String> propIds = new ArrayList<>(10);
        for(BizRule rule: rules) {
            this.getModel().setValue("conditiondesc2", rule.getPreDescription(), i);
            this.getModel().setValue("ruledesc2", rule.getDescription()==null? "":rule.getDescription().toString(), i);
            this.getModel().setValue("rulestate2", rule.isEnabled()?"true":"false", i);
            this.getModel().setValue("ruleid2", rule.getId(), i);
            this.getModel().setValue("rulecondition2", rule.getPreCondition(), i);
            // 设置[是否为扩展规则]的值
            if(lockPageRules != null && !lockPageRules.isEmpty()){
                for (Item item: lockPageRules) {
                    if(layoutId.equals(item.getId())) {
                        propIds = item.getPropIds();
                    }
                }
            }
            // A row is ticked when its rule id is among the prop ids stored for the resolved
            // layout key.
            this.getModel().setValue("isextendrule2", propIds.contains(rule.getId()), i);
            i++;
            propIds.clear();
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_PAGE_RULES);
    }

    /**
     * 载入插件管理
     *
     * @param layoutId 布局的id
     */
    private void loadPluginManage(String layoutId) {
        // Form plugins come from the root control of the chosen layout's form metadata.
        FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(layoutId, MetaCategory.Form);
        List<Plugin> plugins = metadata.getRootAp().getPlugins();
        // An empty plugin list returns without clearing, so the previous layout's rows stay
        // visible.
        if(plugins.isEmpty()) {
            return;
        }
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRY_ENTITY_PLUGINS);
        // 加入新的属性
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY_PLUGINS, plugins.size());
        int i = 0;
        for(Plugin plugin:plugins) {
            String pluginClassName = plugin.getClassName();
            // The display name is the part after the last dot of the class name, beside the full
            // class name.
            this.getModel().setValue("pluginname2",
                    pluginClassName.substring(pluginClassName.lastIndexOf(".") + 1), i);
            this.getModel().setValue("pluginclass2", plugin.getClassName(), i);
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY_PLUGINS);
    }

    /**
     *
     * 获取业务操作插件信息
     *
     */
    private Map<String, List<Plugin>> getOperationPlugins() {
        String id = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        // 通过模型读取元数据
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        // 定义业务操作插件信息
        Map<String, List<Plugin>> pluginMap = new HashMap<String, List<Plugin>>(16);
        // Only root entity operations are read. Operations without plugins are skipped, so every
        // map value is non-empty.
        List<Operation> operations = metadata.getRootEntity().getOperations();
        // 取出元数据中的操作，每一个操作
        if (operations == null || operations.isEmpty()) {
            return pluginMap;
        }
        for (Operation op : operations) {
            List<Plugin> pluginList = op.getPlugins();
            // 如果这个业务操作没有插件，则直接进入下一个操作
            if (pluginList.size() > 0) {
                // 操作名称
                String operationName = op.getName().toString();
                // 操作key
                String key = op.getKey();
                // 操作id
                String operationId = op.getId();
                // 以"名称,key,id"为键存放该操作的插件
                pluginMap.put(operationName + "," + key + "," + operationId, pluginList);
            }
        }
        // The HashMap gives no ordering, so loadOperationPlugin's row order is not the operation
        // order.
        return pluginMap;
    }

    @Override
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext,
                                          Map<String, Object> entityMeta) {
        // This three-argument overload returns null; the four-argument overload below does the
        // actual merge.
        return null;
    }

    /**
     *
     * 业务对象保存时，需合并数据
     *
     * 分别从子页面-各个tab内保存相应数据至entityMeta、formMeta
     *
     * @param subModel 子页面模型
     * @param mainEntityContext 主页面参数
     * @param entityMeta        元数据(也是实体架构)，将扩展字段、业务规则与业务操作存入其中
     * @param formMeta          单据布局，将页面规则存入其中
     */
    @Override
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext,
                                          Map<String, Object> entityMeta, Map<String, Object> formMeta) {
        // result is returned empty. The real output is written into entityMeta and formMeta as
        // side effects.
        Map<String, Object> result = new HashMap<String, Object>(16);
        // All four lock caches are read. An absent key yields an empty list, as does a cached
        // "[]".
        String fieldCache = getPageCache().get(FIELD_EXTENSIBLE_LIST_CACHE);
        List<Item> fieldExtensibleList = new ArrayList<>(10);
        if(fieldCache!=null) {
            fieldExtensibleList = SerializationUtils.fromJsonStringToList(fieldCache, Item.class);
        }
        String busRulesCache = getPageCache().get(LOCK_BUSINESS_RULES_CACHE);
        List<Item> lockBusRules = new ArrayList<>(10);
        if(busRulesCache!=null) {
            lockBusRules = SerializationUtils.fromJsonStringToList(busRulesCache, Item.class);
        }
        // 如果是[页面规则]
        String pageRulesCache = getPageCache().get(LOCK_PAGE_RULES_CACHE);
        List<Item> lockPageRules = new ArrayList<>(10);
        if(pageRulesCache!=null) {
            lockPageRules = SerializationUtils.fromJsonStringToList(pageRulesCache, Item.class);
        }
        String opnCache = getPageCache().get(LOCK_OPERATION_RELATED_CACHE);
        List<Item> lockOpnList = new ArrayList<>(10);
        if(opnCache!=null) {
            lockOpnList= SerializationUtils.fromJsonStringToList(opnCache, Item.class);
        }
        // ExtElements are rebuilt with the type strings Field, BizRule and Operation that
        // initBusObjExtensible reads, each added only when its list is non-empty.
        List<ExtElement> bizExtElements = new ArrayList<ExtElement>(10);
        if (!fieldExtensibleList.isEmpty()) {
            ExtElement extElement = new ExtElement();
            extElement.setType("Field");
            extElement.setItems(fieldExtensibleList);
            bizExtElements.add(extElement);
        }
        if(!lockBusRules.isEmpty()) {
            ExtElement extElement = new ExtElement();
            extElement.setType("BizRule");
            extElement.setItems(lockBusRules);
            bizExtElements.add(extElement);
        }
        if(!lockOpnList.isEmpty()) {
            ExtElement extElement = new ExtElement();
            extElement.setType("Operation");
            extElement.setItems(lockOpnList);
            bizExtElements.add(extElement);
        }
        if(!bizExtElements.isEmpty()) {
            // The JSON round trip turns the ExtElement objects into plain lists and maps, the form
            // the map-based entity meta holds.
            entityMeta.put("ExtElements", SerializationUtils.fromJsonString(SerializationUtils.toJsonString(bizExtElements), List.class));
        } else {
            // When nothing is locked, ExtElements is set to null so earlier saved locks are
            // cleared.
            entityMeta.put("ExtElements", null);
        }

        List<ExtElement> formExtElements = new ArrayList<ExtElement>(10);
        if(!lockPageRules.isEmpty()) {
            ExtElement extElement = new ExtElement();
            extElement.setType("FormRule");
            extElement.setItems(lockPageRules);
            formExtElements.add(extElement);
        }
        if(!formExtElements.isEmpty()) {
            // Page-rule locks for every layout go into the form meta as one FormRule element.
            formMeta.put("ExtElements", SerializationUtils.fromJsonString(SerializationUtils.toJsonString(formExtElements), List.class));
        } else {
            formMeta.put("ExtElements", null);
        }
        return result;
    }

    @Override
    public boolean entityMetadataChanged() {
        // Basic information runs before the field tree so the domain model cache is fresh. The
        // page-rule and plugin tabs are not reloaded here.
        initBasicInformation();
        initFieldTab();
        loadBusinessOperation();
        loadBusinessRule();
        loadOperationPlugin();
        return true;
    }

    /**
     * 树搜索框回车事件
     *
     * @param evt 查询框事件
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        // Only Enter in the tree's own search box is handled; other Search controls are ignored.
        if (StringUtils.equals(SEARCH_AP, search.getKey())) {
            String searchText = evt.getText();
            doSearch(searchText);
        }

    }

    /**
     *
     * 按回车后搜索逻辑，从[字段]树中查询[自身和下级树节点对象的text]
     *
     * @param searchText 搜索内容
     */
    private void doSearch(String searchText) {
        String treeNode_cache = getPageCache().get("treeNode_cache");
        // The tree is rebuilt from the cached JSON, and search progress comes from searchText and
        // searchText_time.
        TreeNode root = SerializationUtils.fromJsonString(treeNode_cache, TreeNode.class);
        TreeView treeView = this.getControl(TREE_VIEW);
        String searchTextFromCache = getPageCache().get("searchText");
        String searchTextTimeString = getPageCache().get("searchText_time");
        // 避免一开始出现空值
        int searchTextTime = 1;
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        }
        // 获取根节点对象和所有表头字段,分录，分录字段
        List<TreeNode> headerFields = root.getChildren();
        List<TreeNode> entryFields = new ArrayList<>(10);
        // 逐层收集所有节点(包括根节点和表头字段,分录，分录字段)
        for (TreeNode ef : headerFields) {
            if (ef.getChildren() != null) {
                entryFields.addAll(ef.getChildren());
            }
        }
        List<TreeNode> subEntryFields = new ArrayList<>();
        for (TreeNode sef : entryFields) {
            if (sef.getChildren() != null) {
                subEntryFields.addAll(sef.getChildren());
            }
        }
        List<TreeNode> allNode = new ArrayList<>();
        allNode.add(root);
        allNode.addAll(headerFields);
        allNode.addAll(entryFields);
        allNode.addAll(subEntryFields);
        // Repeating the same text cycles through cached hits. For example, with hits [A,B,C], the
        // first search shows A, the next Enters show B then C, and a fourth Enter returns to A and
        // resets the index to 1.
        if (searchText.equals(searchTextFromCache)) {
            String searchDataString = getPageCache().get("searchData");
            List<TreeNode> listFromCache = null;
            if (searchDataString != null) {
                listFromCache = SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
                if (!listFromCache.isEmpty()) {
                    // 判断搜索次数是否超过了缓存长度
                    if (listFromCache.size() > searchTextTime) {
                        TreeNode focusNode = listFromCache.get(searchTextTime);
                        treeView.focusNode(focusNode);
                        // treeNodeClick is called with a built event so the field grid loads as if
                        // clicked. This also overwrites ROOT_ID_CACHE with the hit's id.
                        treeNodeClick(new TreeNodeEvent(focusNode, focusNode.getParentid(), focusNode.getId()));
                        treeView.expand(focusNode.getParentid());
                        getPageCache().put("searchText_time", String.valueOf(searchTextTime + 1));
                    } else {
                        // 返回初始值
                        TreeNode focusNode = listFromCache.get(0);
                        treeView.focusNode(focusNode);
                        treeNodeClick(new TreeNodeEvent(focusNode, focusNode.getParentid(), focusNode.getId()));
                        treeView.expand(focusNode.getParentid());
                        // 重置搜索次数
                        getPageCache().put("searchText_time", "1");
                    }
                }
            }
        } else {
            List<TreeNode> list = new ArrayList<TreeNode>();
            // 按节点文本匹配搜索内容
            for (TreeNode node : allNode) {
                // Matching is a case-sensitive substring test on the node label "name(key)", in
                // collection order.
                if (node.getText().contains(searchText)) {
                    list.add(node);
                }
            }
            if (list.isEmpty()) {
                // No match only shows a tip. The previous searchText and searchData stay cached.
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("不存在与“%s”的相关数据。", "BusinessObjExtensiblePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN), searchText));
            } else {
                // 直接输出第一个搜索结果
                TreeNode focusNode = list.get(0);
                treeView.focusNode(focusNode);
                treeNodeClick(new TreeNodeEvent(focusNode, focusNode.getParentid(), focusNode.getId()));
                treeView.expand(focusNode.getParentid());
                // 当搜索结果不为空时，开始储存搜索本次的结果
                getPageCache().put("searchText", searchText);
                // 重置搜索次数
                getPageCache().put("searchText_time", "1");
                getPageCache().put("searchData", SerializationUtils.toJsonString(list));
            }
        }
    }

}
