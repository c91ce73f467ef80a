/*
 * Records what the payment-schedule handlers show on a view, so that tests can check it
 * afterwards. Rows and summary cards go into insertion-ordered maps keyed by schedule id and by
 * summary id, and deleted ids and messages go into lists. All three page-id getters return the one
 * id given to the constructor. The org, dimension and period type come from a single
 * PayScheProcessorInfo, and only its org is set at construction.
 */
package kd.tmc.psd.business.service.paysche;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.psd.business.service.paysche.data.PayScheProcessorInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;

/** A plain workbench view, as the form hands it to the handlers: it keeps what it is shown. */
public class RecordingView<T extends SumScheData> implements IPayScheProcessorView<T> {
    /**
     * Keyed by schedule id. A later model with the same id replaces the earlier one but keeps its
     * first position, because LinkedHashMap keeps insertion order.
     */
    public final Map<Long, PayScheCalcModel> rows = new LinkedHashMap<>();
    public final Map<Long, T> summaries = new LinkedHashMap<>();
    public final List<Long> deleted = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> successes = new ArrayList<>();
    private final String pageId;
    /**
     * Only the org id is set on this object. getDimType and getPeriodTypeId return what it holds
     * unless a caller changes the instance returned by getProcessorInfo.
     */
    private final PayScheProcessorInfo info = new PayScheProcessorInfo();

    public RecordingView(String pageId, Long orgId) {
        this.pageId = pageId;
        info.setOrgId(orgId);
    }

    @Override
    public void updateScheDataList(List<PayScheCalcModel> models, boolean isViewUpdate) {
        // A view update replaces everything shown; otherwise the given models are merged into the
        // rows already held. An empty list with isViewUpdate true therefore empties the rows.
        if (isViewUpdate) {
            rows.clear();
        }
        for (PayScheCalcModel m : models) {
            rows.put(m.getScheId(), m);
        }
    }

    @Override
    public void updateSummaryInfo(List<T> dataList, boolean isViewUpdate) {
        if (isViewUpdate) {
            summaries.clear();
        }
        for (T s : dataList) {
            summaries.put(s.getSummaryId(), s);
        }
    }

    @Override
    public void deleteScheData(List<PayScheCalcModel> models) {
        for (PayScheCalcModel m : models) {
            rows.remove(m.getScheId());
            // Recorded even when the id was not among the rows, so the list has every id the
            // handler asked to remove, duplicates included.
            deleted.add(m.getScheId());
        }
    }

    @Override
    public void showErrorMessage(List<String> errorMsgList) {
        // A null list is ignored rather than failing. Messages are only appended, never cleared,
        // so a test sees every error reported since the view was made.
        if (errorMsgList != null) {
            errors.addAll(errorMsgList);
        }
    }

    @Override
    public void showSuccessMessage(String successMsg) {
        successes.add(successMsg);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getMainPageId() {
        return pageId;
    }

    @Override
    public String getCurrentPageId() {
        return pageId;
    }

    @Override
    public Long getOrgId() {
        return info.getOrgId();
    }

    @Override
    public String getDimType() {
        return info.getDimType();
    }

    @Override
    public Long getPeriodTypeId() {
        return info.getPeriodTypeId();
    }

    @Override
    public PayScheProcessorInfo getProcessorInfo() {
        return info;
    }
}
