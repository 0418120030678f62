/*
 * Handles assistant requests against an open form designer page, which it looks up by page id in
 * the current session. invokeAction picks a path by action name: build a bill form from OCR JSON,
 * generate business rules for the entity being designed, open one rule in the rule designer, or
 * change field display properties. The rule and property paths read the designer metadata from the
 * page cache entry cache_all_metadata. The OCR path writes that entry after it builds the form and
 * list metadata, so the other paths expect the entry to already hold designer content. Results go
 * back as the view's serialized action list under actionresult.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.newdevportal.form.designer.ProFormDesignerPlugin;
import kd.bos.newdevportal.gpt.model.GPTRule;
import kd.bos.newdevportal.gpt.model.GPTShowRule;

/**
 * Page-level assistant action bound to the proformdesigner control. It holds only constants, so
 * each call works from the page cache and its parameters alone.
 */
public class GPTDesignerAction implements IGPTFormAction {
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos_devportal_new_plugin";
	private static final Log logger = LogFactory.getLog(GPTDesignerAction.class);

	private static final String LIST_META = "ListMeta";
	private static final String MOB_META = "MobMeta";
	private static final String MOB_LIST_META = "MobListMeta";
	/**
	 * Page cache keys: current_metadata holds the form metadata alone, and cache_all_metadata
	 * holds the whole map keyed by formmeta and listmeta.
	 */
	private static final String CURRENT_METADATA = "current_metadata";
	private static final String CACHE_KEY_ALLMETADATA = "cache_all_metadata";
	/**
	 * Action names accepted by invokeAction. MODIFYBACKCOLOR and MODIFYPROPERTY share the
	 * property-change path.
	 */
	public static final String SHOW_RULES = "SHOW_RULES";
	public static final String MODIFYBACKCOLOR = "MODIFYBACKCOLOR";

	@Override
	public Map<String, String> invokeAction(String pageId, String action, Map<String,String> params) {
		// Returns null without throwing when no view exists for the page id, so callers must treat
		// null as not handled.
		IFormView formView = SessionManager.getCurrent().getView(pageId);
		if (formView == null) {
			logger.error("FormView not exits. pageID:{}", pageId);
			return null;
		}

		Map<String, String> result = new HashMap<>(16);
		try {
			// Set by each recognised branch. An unknown action falls through to a null result
			// rather than an empty map.
			boolean executeAction = false;
			JSONObject jsonInput;
			if (action.equals("CREATE_BILL")) {
				// The input parameter is the OCR JSON. bizappid comes from the designer's show
				// parameters and selects the application that owns the new form.
				JSONObject ocrResult = GPTMockUtil.parseObject(params.get("input"));
				String bizappId = (String) formView.getFormShowParameter().getCustomParam("bizappid");
				createBillFormByOCR(formView, bizappId, ocrResult);

				// 通知IFrame停止动画
				IFrameUtil.stopOcrAnimate(formView);
				executeAction = true;
			} else if (action.equals("CREATE_BILL_RULE")) {
				jsonInput = GPTMockUtil.parseObject(params.get("input"));

				// Rule generation works on the entity metadata as currently designed, taken from
				// the cached designer content and not from stored data.
				Map<String, Object> map = getDesignerContent(formView);
                Map<String, Object> formMeta = (Map<String, Object>) map.get("formmeta");
				EntityMetadata entityMetadata = convertToEntityMetadata((Map<String, Object>) formMeta.get("entitymeta"));
				// BizRuleBuilder returns zero or more rule groups. An empty array is reported as a
				// business exception that carries the request trace id.
				GPTRule[] rules = new BizRuleBuilder().createRule(entityMetadata, jsonInput);
				if (rules.length > 0) {
					// 规则要显示页面上
					// 页面上标记，已Add了规则？
					IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
					// Each rule group is added to the designer control on the client through
					// addRules.
					for (GPTRule gptRule : rules) {
						proxy.invokeControlMethod(getDesignerKey(), "addRules", new Object[] { gptRule.toMap() });
					}
					// Only the first rule of the first group is tracked: the page cache keeps its
					// description, and its entity and rule ids select what the display form shows.
					formView.getPageCache().put("isaddrule", "true");
					formView.getPageCache().put("gptruledesc", rules[0].getRules().get(0).getDescription().toString());

					GPTShowRule gptShowRule = new GPTShowRule();
					gptShowRule.setEntityId(rules[0].getId());
					gptShowRule.setRuleId(rules[0].getRules().get(0).getId());

					// The rule display form is opened by URL. It receives the rule reference
					// Base64-encoded, together with this designer page's id.
					Map<String, String> customParams = new HashMap<>(16);
					customParams.put("ruleid", IFrameUtil.toBase64(gptShowRule));
					customParams.put("designerpageid", pageId);
					FormConfig formConfig = FormMetadataCache.getFormConfig("bos_devnp_disprule");
					LocaleString lheight = formConfig.getHeight();
					// The frame height comes from the bos_devnp_disprule form config. For example,
					// 80px or 80% both become 80, and 80 is the default when no height is set. A
					// height that is still not an integer after stripping px and % makes parseInt
					// throw.
					int height = 80;
					if (lheight != null){
						String sheight = lheight.toString().replace("px", "").replace("%", "");
						height = Integer.parseInt(sheight);
					}
					result.put("ruleurl", IFrameUtil.buildUrl(height, "bos_devnp_disprule", customParams));
				} else {
					throw new KDBizException(ResManager.loadKDString("没有生成合适规则，请调整您的描述并重试。%1$s", "GPTDesignerAction_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{RequestContext.get().getTraceId()}));
				}
				executeAction = true;
			} else if (action.equals(SHOW_RULES)) {
				// Here ruleid is a JSON string. It is parsed and passed on so the rule designer
				// opens the businessrules_new page for the entity metadata.
				String ruleId = params.get("ruleid");

				ProFormDesignerPlugin.sendRuleDesignMetaStatic(formView, getDesignerContent(formView), "businessrules_new", "entitymeta", 1, GPTMockUtil.parseObject(ruleId));
				executeAction = true;
			} else if(action.equals(MODIFYBACKCOLOR) || action.equals("MODIFYPROPERTY")) {
				doModifyProperty(params.get("input"), formView);
				executeAction = true;
			}

			if (!executeAction) {
				return null;
			}

			// All client actions that the chosen branch queued on the view are serialized into the
			// result.
			List<Object> actionResult = formView.getActionResult();
			result.put("actionresult", SerializationUtils.toJsonString(actionResult));

			return result;
		} catch (Exception ex) {
			// The normal OCR path stops the animation only after the form is built, so a failure
			// stops it here too. The exception is then rethrown unchanged.
			if (action.equals("CREATE_BILL")) {
				IFrameUtil.stopOcrAnimate(formView);
			}
			throw ex;
		}
	}

	/**
	 * Applies one display property to some or all fields of the cached form metadata. The fields
	 * value is either a comma-separated list of field keys or the word all. Unknown keys are
	 * ignored, but if no field matches, a business exception is raised.
	 */
	private void doModifyProperty(String gptJSON, IFormView formView) {
		Map<String, Object> map = getDesignerContent(formView);
		Map<String, Object> formMeta = (Map<String, Object>) map.get("formmeta");
		FormMetadata formMetadata = convertToFormMetadata(formMeta);

		JSONObject jsonObject = GPTMockUtil.parseObject(gptJSON);
		String fields = jsonObject.getString("fields");
		if (StringUtils.isBlank(fields)) {
			throw new KDBizException(ResManager.loadKDString("请指定字段信息。", "GPTDesignerAction_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
		}

		Set<String> fieldSet;
		// An empty set means every field in the filter below. So all selects every FieldAp, while
		// a value such as a,b selects only keys a and b.
		if ("all".equals(fields)) {
			fieldSet = Collections.EMPTY_SET;
		} else {
			fieldSet = new HashSet<>(Arrays.stream(fields.split("\\,")).collect(Collectors.toList()));
		}

		GPTFieldPropertyBuilder gptFieldPropertyBuilder = new GPTFieldPropertyBuilder();
		// Only field controls are considered; containers and other controls are skipped.
		for (ControlAp<?> controlAp : formMetadata.getItems()) {
			if (!(controlAp instanceof FieldAp)) {
				continue;
			}

			if (fieldSet.isEmpty() || fieldSet.contains(controlAp.getKey())) {
				gptFieldPropertyBuilder.getFieldList().add((FieldAp) controlAp);
			}
		}

		if (gptFieldPropertyBuilder.getFieldList().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请指定正确的字段信息。", "GPTDesignerAction_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
		}

		// parseProperty chooses the property and value. When it fails, its error text, or a
		// default prompt, becomes the exception message.
		if (gptFieldPropertyBuilder.parseProperty(jsonObject)) {
			// The changes are sent to the designer control of this view.
			gptFieldPropertyBuilder.build(formView.getControl(this.getDesignerKey()));
		} else {
			throw new KDBizException(gptFieldPropertyBuilder.getErrorInfo());
		}
	}

	private FormMetadata convertToFormMetadata(Map<String, Object> content) {
		return (FormMetadata) new FormMetadataConverter().convertTo(content);
	}

	/**
	 * Rebuilds an EntityMetadata from the designer's map form. It uses the serializer for the
	 * map's ModelType, with zh_CN as the locale and with inherit flags and default values
	 * included.
	 */
	private EntityMetadata convertToEntityMetadata(Map<String, Object> content) {
		MetadataSerializer serializer = new MetadataSerializer(String.valueOf(content.get("ModelType")));
		DomainModelBinder binder = (DomainModelBinder) serializer.getBinder();
		binder.setLCId("zh_CN");
		binder.setWriteInheritFlag(true);
		binder.setSerializeDefaultValue(true);
		EntityMetadata entityMetadata = (EntityMetadata) serializer.deserializeFromMap(content, null);
        // The Inherit flag of each non-root item is then set from the raw Items list, matched by
        // Id.
        List<Map<String, Object>> items = (List<Map<String, Object>>) content.get("Items");
        for (Map<String, Object> it : items) {
            if (entityMetadata.getRootEntity().getId().equals(it.get("Id").toString())) {
                continue;
            }

            EntityItem<?> entityItem = entityMetadata.getItemById(it.get("Id").toString());
            entityItem.setInherit(Boolean.parseBoolean(String.valueOf(it.get("Inherit"))));
        }

		return entityMetadata;
	}

	/**
	 *  使用OCR解析的数据，生成一张单据表单。
	 */
	private void createBillFormByOCR(IFormView formView, String bizAppId, JSONObject ocrResult) {
		// The builder produces two things: a blank design metadata, kept in the page cache as
		// originMetadata, and the filled form metadata that is opened.
		FormMetadataBuilder formMetadataBuilder = new FormMetadataBuilder(bizAppId, ocrResult);
		formView.getPageCache().put("originMetadata", SerializationUtils.toJsonString(formMetadataBuilder.getBlankDesignMeta()));
		Map<String, Object> designerMetadata = formMetadataBuilder.getFormDesignMeta();
		// Extra keys give the designer the owning ISV, the application number and the application
		// id.
		designerMetadata.put("subSystem", 1);
		designerMetadata.put("isv", ISVService.getISVInfo().getId());
		designerMetadata.put("appNum", AppReader.getAppNumberById(bizAppId));
		designerMetadata.put("bizappid", bizAppId);

		// The model type is fixed, so the list branch below always runs and a list designer tab
		// opens alongside the form.
		String modelType = "BillFormModel";
		List<Object> prodesignerData = new ArrayList<>();

		// Each entry of prodesignerData describes one designer tab: id, name, PC flag, metadata
		// and a localized type label. allMetaViewData keeps the same metadata keyed by tab id for
		// the cache.
		Map<String, Object> formData = new HashMap<>();
		formData.put("id", "formmeta");
		Object formName = designerMetadata.get("caption");
		formData.put("name", String.valueOf(formName));
		formData.put("isPC", Boolean.TRUE);
		formData.put("data", designerMetadata);
		formData.put("type",
				ResManager.loadKDString("表单", "GPTDesignerAction_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
		prodesignerData.add(formData);
		Map<String, Object> allMetaViewData = new HashMap<>(3);
		allMetaViewData.put("formmeta", designerMetadata);
		if (StringUtils.equalsIgnoreCase("BillFormModel", modelType)
				|| StringUtils.equalsIgnoreCase("BaseFormModel", modelType)) {
			Map<String, Object> listViewMeta = openSubDesigner(formView, designerMetadata, LIST_META);
			Map<String, Object> listData = new HashMap<>();
			listData.put("id", "listmeta");
			listData.put("name", String.valueOf(formName));
			listData.put("isPC", Boolean.TRUE);
			listData.put("data", listViewMeta);
			listData.put("type", ResManager.loadKDString("列表", "GPTDesignerAction_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			prodesignerData.add(listData);
			allMetaViewData.put("listmeta", listViewMeta.get("formmeta"));
		}

		// Caching the content lets the later rule and property actions read it back through
		// getDesignerContent.
		this.cacheProDesignerContent(formView, allMetaViewData);
		IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getDesignerKey(), 
				"open", new Object[] { modelType, Boolean.TRUE, prodesignerData });
		formView.executeClientCommand("setCaption", new Object[] { designerMetadata.get("caption") });

        // Both formmeta_latestEntityVersion and listmeta_latestEntityVersion receive the stored
        // version of the entity named by entityId in the page cache.
        String cacheKey = String.format("%s_%s", "formmeta", "latestEntityVersion");
		formView.getPageCache().put(cacheKey, String.valueOf(this.getLatestEntityVersion(formView)));
		cacheKey = String.format("%s_%s", "listmeta", "latestEntityVersion");
		formView.getPageCache().put(cacheKey, String.valueOf(this.getLatestEntityVersion(formView)));
		// gptcreatebill marks the page as holding a form created from OCR.
		formView.getPageCache().put("gptcreatebill", "true");
		// 更新实体、基础配置等基本信息。
		reloadBaseInfo(formView);
	}

	/**
	 * Returns the map cached under cache_all_metadata, with keys such as formmeta and listmeta.
	 */
	private Map<String, Object> getDesignerContent(IFormView formView) {
		String cacheAllMetadata = formView.getPageCache().get("cache_all_metadata");
		return (Map<String, Object>) SerializationUtils.fromJsonString(cacheAllMetadata, Map.class);
	}

	private long getLatestEntityVersion(IFormView formView) {
		// Reads the design entity by the entityId kept in the page cache and returns its version
		// number.
		String entityId = formView.getPageCache().get("entityId");
		DesignEntityMeta data = (DesignEntityMeta) BusinessDataReader.read(entityId,
				OrmUtils.getDataEntityType(DesignEntityMeta.class), Boolean.TRUE);
		return data.getVersion();
	}

	/**
	 * Refreshes the designer's base-info tabs for the new form. The page cache maps tab ids to
	 * sub-page ids, and only tabs whose id starts with baseinfo_ and that still have a live
	 * sub-view are reloaded.
	 */
	private void reloadBaseInfo(IFormView formView) {
		String json = formView.getPageCache().get("proformdesigner.designerbar.page");
		Map<String, String> tabPageMap = (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
		for (Map.Entry<String, String> it : tabPageMap.entrySet()) {
			if (!this.isBaseInfoTab(it.getKey())) {
				continue;
			}

			if (StringUtils.isNotBlank(it.getValue())) {
				IFormView subView = formView.getView(it.getValue());
				if (subView == null) {
					continue;
				}

				IFormController formController = subView.getService(IFormController.class);
				formController.loadData();
				// After loadData, the sub-view's queued actions are forwarded through the parent
				// view.
				formView.sendFormAction(subView);
			}
		}

	}

	private boolean isBaseInfoTab(String tabId) {
		return StringUtils.startsWith(tabId, "baseinfo_");
	}

	/**
	 * A null map is ignored. Otherwise both the form metadata alone and the whole map are cached.
	 */
	private void cacheProDesignerContent(IFormView formView, Map<String, Object> proContent) {
		if (proContent != null) {
			formView.getPageCache().put("current_metadata", SerializationUtils.toJsonString(proContent.get("formmeta")));
			formView.getPageCache().put("cache_all_metadata", SerializationUtils.toJsonString(proContent));
		}
	}

	/**
	 * Delegates to the form designer plugin to open the named sub-designer and return its metadata
	 * map. For the list tab, the caller reads that map's formmeta entry.
	 */
	private Map<String, Object> openSubDesigner(IFormView formView, Map<String, Object> content,
			String subDesignerName) {
		return ProFormDesignerPlugin.openSubDesignerStatic(formView, content, subDesignerName);
	}

	private String getDesignerKey() {
		return "proformdesigner";
	}
}
